package com.selralor.eclipsevpn.coreui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.VpnConnectionManager;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;

import app.async.CallbackDelegate;
import app.async.PrimarySettingsItem;
import app.async.SecondarySettingsItem;
import app.async.SettingsCallbackRouter;

import app.util.DialogHelper;

import app.locale.TlsHelper;

import settings.listeners.ActionDialogClickListener;
import settings.listeners.ActionPreferenceClickListener;
import settings.listeners.InfoPreferenceClickListener;
import settings.listeners.KillSwitchClickListener;
import settings.listeners.MultiTaskHandler;
import settings.listeners.SettingsItem;
import settings.listeners.SwitchPreferenceClickListener;

/**
 * primaryItem and secondaryItem each pair a switch with a preference that launches an activity.
 * That item's summary resource id doubles as the request code.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    public static final int DEFAULT_INT = 0;


    /**
     * Set near the end of onCreate and cleared in onDestroy.
     */
    public boolean bindingsReady = false;
    public boolean languageDialogShown = false;
    public boolean awaitingResult = false;
    public SettingsItem primaryItem;
    public SettingsItem secondaryItem;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Both items are offered the result, and each ignores request codes other than its own
        // summary resource id.
        handleActivityResult(requestCode, primaryItem);
        handleActivityResult(requestCode, secondaryItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both items must exist before bindItem, syncSwitchState and onResume, which use them without
        // null checks.
        primaryItem = new PrimarySettingsItem(this);
        secondaryItem = new SecondarySettingsItem(this);
        Preference version = findPreference("version_preference");
        if (version != null) {
            version.setEnabled(false);
            version.setSummary(TlsHelper.getVersionName(requireActivity()));
        }

        Preference testSpeed = findPreference("update_preference");
        if (testSpeed != null) {
            testSpeed.setOnPreferenceClickListener(new MultiTaskHandler(this, 0));
        }

        Preference troubleshooting = findPreference("troubleshooting_preference");
        if (troubleshooting != null) {
            troubleshooting.setOnPreferenceClickListener(new InfoPreferenceClickListener(this, troubleshooting, 0));
        }

        Preference privacy = findPreference("privacy_preference");
        if (privacy != null) {
            privacy.setOnPreferenceClickListener(new InfoPreferenceClickListener(this, privacy, 1));
        }

        Preference about = findPreference("about_preference");
        if (about != null) {
            about.setOnPreferenceClickListener(new ActionPreferenceClickListener(this, about, 0));
        }

        SwitchPreference killSwitch = (SwitchPreference) findPreference("kill_switch_activated");
        if (killSwitch != null) {
            killSwitch.setOnPreferenceClickListener(new KillSwitchClickListener(this, killSwitch));
        }

        bindItem(primaryItem);
        bindItem(secondaryItem);

        Preference overrideLocale = findPreference("override_locale");

        if (overrideLocale != null) {
            overrideLocale.setOnPreferenceClickListener(new CallbackDelegate(this, 2));
        }

        // Set before the upload listener is bound and before the switches are synced.
        bindingsReady = true;
        Preference upload = findPreference("upload_preference");
        if (upload != null) {
            upload.setOnPreferenceClickListener(new ActionPreferenceClickListener(this, upload, 1));
            upload.setVisible(true);
        }

        // Copies each switch's current checked state into its paired preference.
        syncSwitchState(primaryItem);
        syncSwitchState(secondaryItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bindingsReady = false;
    }

    /**
     * Reverses the setEnabled(false) calls made by launchActivity on both items and clears awaitingResult.
     * testSpeed here is upload_preference.
     */
    @Override
    public void onResume() {
        super.onResume();
        Preference troubleshooting = findPreference("troubleshooting_preference");
        Preference privacy = findPreference("privacy_preference");
        Preference about = findPreference("about_preference");
        Preference testSpeed = findPreference("upload_preference");

        if (testSpeed != null) {
            testSpeed.setEnabled(true);
        }

        if (troubleshooting != null) {
            troubleshooting.setEnabled(true);
        }

        if (privacy != null) {
            privacy.setEnabled(true);
        }

        if (about != null) {
            about.setEnabled(true);
        }

        SettingsItem item = primaryItem;
        item.getSwitchPreference().setEnabled(true);
        item.getPreference().setEnabled(true);

        item = secondaryItem;
        item.getSwitchPreference().setEnabled(true);
        item.getPreference().setEnabled(true);

        awaitingResult = false;
    }

    // Inflates the root preferences and installs the requested screen.
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager preferenceManager = getPreferenceManager();
        // Precondition: the preference manager must already be set, otherwise a RuntimeException is thrown.
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        Context context = requireContext();

        // The tree is inflated and attached without committing, and a pending editor is applied
        // once afterwards.
        Preference rootPreferences = preferenceManager.inflateFromResource(context, R.xml.root_preferences, null);

        PreferenceScreen screen = (PreferenceScreen) rootPreferences;
        Preference root = screen;

        // A null rootKey keeps the whole root screen. Any other key must name a nested
        // PreferenceScreen, and a missing key also fails the instanceof check and throws.
        if (rootKey != null) {
            root = screen.findPreference(rootKey);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey
                        + " is not a PreferenceScreen");
            }
        }

        PreferenceScreen target = (PreferenceScreen) root;
        // The old screen is detached only when it is replaced, and the list is bound once.
        setPreferenceScreen(target);
    }

    public final void showConfirmDialog(SettingsItem item, DialogInterface.OnClickListener listener) {
        Context context = requireActivity();
        // Theme follows layout direction: DialogTheme_Rtl for right-to-left, DialogTheme_Ltr
        // otherwise.
        int theme = R.style.DialogTheme_Ltr;
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            theme = R.style.DialogTheme_Rtl;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(context, theme));

        builder.setPositiveButton(R.string.ok, listener);
        // Cancel is routed to ActionDialogClickListener with the item. The message is the item's
        // title resource.
        builder.setNegativeButton(R.string.cancel, new ActionDialogClickListener(item, 0));
        int messageResId = item.getTitleResId();
        builder.setTitle(R.string.warning);
        builder.setMessage(messageResId);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
        dialog.show();
    }

    public final void bindItem(SettingsItem item) {
        Preference switchPreference = item.getSwitchPreference();
        switchPreference.setOnPreferenceClickListener(new SwitchPreferenceClickListener(this, switchPreference, item, 0));
        item.getPreference().setOnPreferenceClickListener(new SettingsCallbackRouter(this, item));
    }

    public final boolean isVpnActive() {
        boolean state = false;
        SettingsActivity activity = (SettingsActivity) getActivity();
        // With no activity attached, this reports active.
        if (activity == null) {
            return true;
        }

        // Any state other than "disconnected" counts as active.
        if (activity.getConnectionState() != VirtualPrivateNetworkService.ConnectionState.DISCONNECTED) {
            state = true;
        }
        return state;
    }

    public final void broadcastAction(String action) {
        // Explicit intent addressed to VpnConnectionManager, built and sent with the application
        // context.
        Intent broadcast = new Intent(requireActivity().getApplicationContext(), VpnConnectionManager.class);
        broadcast.setAction(action);
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).sendBroadcast(broadcast);
    }

    public final void launchActivity(SettingsItem item) {
        Preference preference = item.getPreference();
        // Both preferences get setEnabled(false) until onResume reverses it.
        preference.setEnabled(false);

        item.getSwitchPreference().setEnabled(false);

        Class<?> target = item.getTargetClass();
        Intent intent = new Intent(getActivity(), target);

        // The request code is the summary resource id's lower 16 bits (the most an activity
        // accepts), so the two items need distinct ids for handleActivityResult to tell them apart.
        int requestCode = item.getSummaryResId() & 0xffff;
        requireActivity().startActivityForResult(intent, requestCode);
    }

    public final void handleActivityResult(int requestCode, SettingsItem item) {
        if (requestCode != (item.getSummaryResId() & 0xffff)) {
            return;
        }

        TwoStatePreference switchPreference = item.getSwitchPreference();
        // If the switch is already checked, nothing happens, so there is no repeated snackbar
        // or onSelected call.
        if (switchPreference.isChecked()) {
            return;
        }

        switchPreference.setChecked(true);

        // awaitingResult chooses which checked message the snackbar shows.
        DialogHelper.showSnackbar(getView(), item.getCheckedResId(awaitingResult), -1);

        syncSwitchState(item);
        item.onSelected();
    }

    public final void syncSwitchState(SettingsItem preference) {
        preference.getPreference().setVisible(preference.getSwitchPreference().isChecked());
    }
}
