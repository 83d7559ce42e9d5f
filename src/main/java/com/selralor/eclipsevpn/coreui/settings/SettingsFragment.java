/*
 * Builds and runs the settings preference screen: it inflates the preference tree, attaches click
 * listeners to each keyed preference, and manages two configurable items, each made of a switch
 * and a configure entry. Configuring an item disables both of its controls and starts an activity
 * for a result, using a request code derived from the item. The hosting activity passes successful
 * results back here; a matching result checks the switch, shows a snackbar and reveals the
 * configure entry. onResume re-enables whatever was disabled along the way.
 */
package com.selralor.eclipsevpn.coreui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.VpnConnectionManager;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;

import settings.listeners.LanguagePreferenceClickListener;
import app.async.PrimarySettingsItem;
import app.async.SecondarySettingsItem;
import settings.listeners.ConfigurePreferenceClickListener;

import app.util.DialogHelper;

import app.locale.TlsHelper;

import settings.listeners.ActionDialogClickListener;
import settings.listeners.ActionPreferenceClickListener;
import settings.listeners.InfoPreferenceClickListener;
import settings.listeners.KillSwitchClickListener;
import settings.listeners.UpdatePreferenceClickListener;
import settings.listeners.SettingsItem;
import settings.listeners.SwitchPreferenceClickListener;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SettingsFragment extends PreferenceFragmentCompat {
    public static final int DEFAULT_INT = 0;

    /**
     * True only between the end of binding in onCreate and onDestroy.
     */
    public boolean bindingsReady = false;
    public boolean connecting = false;
    /**
     * Cleared in onResume; handleActivityResult uses it to pick the snackbar message.
     */
    public boolean awaitingResult = false;
    /**
     * Created in onCreate and used in onResume without null checks, so onCreate must run first.
     */
    public SettingsItem primaryItem;
    public SettingsItem secondaryItem;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        handleActivityResult(requestCode, primaryItem);
        handleActivityResult(requestCode, secondaryItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both items must exist before bindItem and syncSwitchState below read their preferences.
        primaryItem = new PrimarySettingsItem(this);
        secondaryItem = new SecondarySettingsItem(this);
        // Each lookup is null-checked, so a key missing from the inflated screen is just skipped.
        Preference version = findPreference("version_preference");
        if (version != null) {
            // Disabled so the entry only shows the version name as its summary.
            version.setEnabled(false);
            version.setSummary(TlsHelper.getVersionName(requireActivity()));
        }

        Preference testSpeed = findPreference("update_preference");
        if (testSpeed != null) {
            testSpeed.setOnPreferenceClickListener(new UpdatePreferenceClickListener(this));
        }

        Preference troubleshooting = findPreference("troubleshooting_preference");
        if (troubleshooting != null) {
            // Troubleshooting and privacy share one listener class and are told apart by the last
            // argument: 0 here, 1 for privacy.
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
            overrideLocale.setOnPreferenceClickListener(new LanguagePreferenceClickListener(this));
        }

        bindingsReady = true;
        Preference upload = findPreference("upload_preference");
        if (upload != null) {
            upload.setOnPreferenceClickListener(new ActionPreferenceClickListener(this, upload, 1));
            upload.setVisible(true);
        }

        // Each configure entry starts visible only if its switch is already checked.
        syncSwitchState(primaryItem);
        syncSwitchState(secondaryItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bindingsReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // launchActivity disables an item's switch and configure entry; this method turns them and
        // the info entries back on when the fragment returns to the foreground.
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

        // Activity results arrive before onResume, so handleActivityResult still reads the value
        // this reset has not yet cleared.
        awaitingResult = false;
    }

    // Inflates the root preferences and installs the requested screen.
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference manager comes from super.onCreate; without it nothing can be inflated, so
        // this fails fast.
        PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        Context context = requireContext();

        XmlResourceParser parser = context.getResources().getXml(R.xml.root_preferences);
        Preference rootPreferences;
        try {
            // The whole tree is inflated from root_preferences, with no existing screen to merge
            // into.
            rootPreferences = preferenceManager.inflateFromResource(context, R.xml.root_preferences, null);
        } finally {
            parser.close();
        }

        PreferenceScreen screen = (PreferenceScreen) rootPreferences;
        Preference root = screen;

        boolean result = false;

        // A non-null rootKey narrows the display to a nested screen. A missing key gives null and
        // a non-screen key gives another type; instanceof fails for both, so both throw.
        if (rootKey != null) {
            root = screen.findPreference(rootKey);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey
                        + " is not a PreferenceScreen");
            }
        }

        PreferenceScreen target = (PreferenceScreen) root;
        PreferenceGroup oldScreen = preferenceManager.getPreferenceScreen();
        // The screen is only installed when it differs from the current one, which avoids a
        // needless reset.
        if (target != oldScreen) {
            result = true;
        }

        if (result && target != null) {
            setPreferenceScreen(target);
        }
    }

    /**
     * Shows a warning that cannot be dismissed by tapping outside, with the item's title as its
     * message. OK runs the caller's listener and Cancel runs an ActionDialogClickListener for the
     * item, so the user must pick one of the two.
     */
    public final void showConfirmDialog(SettingsItem item, DialogInterface.OnClickListener listener) {
        Context context = requireActivity();
        // A right-to-left layout direction switches the dialog to the RTL theme.
        int theme = R.style.DialogTheme_Ltr;
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            theme = R.style.DialogTheme_Rtl;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(context, theme));

        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, new ActionDialogClickListener(item, 0));
        int messageResId = item.getTitleResId();
        builder.setTitle(R.string.warning).setMessage(messageResId).setCancelable(false);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            // Text direction follows the locale, so the message lines up with the chosen theme.
            decorView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
        dialog.show();
    }

    /**
     * Both listeners hold this fragment and the item: the switch gets a
     * SwitchPreferenceClickListener, the configure entry a ConfigurePreferenceClickListener.
     */
    public final void bindItem(SettingsItem item) {
        Preference switchPreference = item.getSwitchPreference();
        switchPreference.setOnPreferenceClickListener(new SwitchPreferenceClickListener(this, switchPreference, item, 0));
        item.getPreference().setOnPreferenceClickListener(new ConfigurePreferenceClickListener(this, item));
    }

    /**
     * Any connection state other than DISCONNECTED counts as active. With no attached activity it
     * returns true, so an unknown state is treated as active.
     */
    public final boolean isVpnActive() {
        boolean state = false;
        SettingsActivity activity = (SettingsActivity) getActivity();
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
        // Sends an explicit intent aimed at VpnConnectionManager with the given action;
        // LocalBroadcastManager delivers it only inside this app's process.
        Intent broadcast = new Intent(requireActivity().getApplicationContext(), VpnConnectionManager.class);
        broadcast.setAction(action);
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).sendBroadcast(broadcast);
    }

    public final void launchActivity(SettingsItem item) {
        Preference preference = item.getPreference();
        // Both of the item's preferences stay disabled until onResume, so they cannot be tapped
        // again while the target activity is open.
        preference.setEnabled(false);

        item.getSwitchPreference().setEnabled(false);

        Class<?> target = item.getTargetClass();
        Intent intent = new Intent(getActivity(), target);

        // Only the low 16 bits of the summary id are kept; for example, 0x7f120045 gives 0x0045,
        // which is 69. The activity, not the fragment, starts the intent, so the result reaches
        // SettingsActivity.onActivityResult first.
        int requestCode = item.getSummaryResId() & 0xffff;
        requireActivity().startActivityForResult(intent, requestCode);
    }

    public final void handleActivityResult(int requestCode, SettingsItem item) {
        // Matching uses the same masked id as launchActivity, so each item reacts only to its own
        // launch; two items whose summary ids share their low 16 bits would both match.
        if (requestCode != (item.getSummaryResId() & 0xffff)) {
            return;
        }

        TwoStatePreference switchPreference = item.getSwitchPreference();
        // If the switch is already checked nothing happens, so a repeated result shows no second
        // snackbar.
        if (switchPreference.isChecked()) {
            return;
        }

        switchPreference.setChecked(true);

        DialogHelper.showSnackbar(getView(), item.getCheckedResId(awaitingResult), -1);

        // Checking the switch first means this sync reveals the configure entry before the item's
        // onSelected hook runs.
        syncSwitchState(item);
        item.onSelected();
    }

    public final void syncSwitchState(SettingsItem preference) {
        // The configure entry is visible exactly while its switch is checked.
        preference.getPreference().setVisible(preference.getSwitchPreference().isChecked());
    }
}
