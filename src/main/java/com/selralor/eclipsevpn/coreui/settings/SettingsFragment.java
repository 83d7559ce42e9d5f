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

import androidx.appcompat.app.AlertController;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.VpnConnectionManager;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;

import app.async.CallbackDelegate;
import app.async.PrimarySettingsItem;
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
     * Set near the end of F and cleared in H.
     */
    public boolean bindingsReady = false;
    public boolean connecting = false;
    public boolean awaitingResult = false;
    public SettingsItem primaryItem;
    public SettingsItem secondaryItem;

    @Override
    public void D(int requestCode, int resultCode, Intent data) {
        super.D(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Both items are offered the result, and each ignores request codes other than its own
        // summary resource id.
        handleActivityResult(requestCode, primaryItem);
        handleActivityResult(requestCode, secondaryItem);
    }

    @Override
    public void F(Bundle savedInstanceState) {
        super.F(savedInstanceState);
        // Both items must exist before bindItem, syncSwitchState and M, which use them without
        // null checks.
        primaryItem = new PrimarySettingsItem(this);
        secondaryItem = new androidx.appcompat.widget.l_2(this);
        Preference version = c("version_preference");
        if (version != null) {
            version.I(false);
            version.L(TlsHelper.getVersionName(W()));
        }

        Preference testSpeed = c("update_preference");
        if (testSpeed != null) {
            testSpeed.s = new MultiTaskHandler(this, 0);
        }

        Preference troubleshooting = c("troubleshooting_preference");
        if (troubleshooting != null) {
            troubleshooting.s = new InfoPreferenceClickListener(this, troubleshooting, 0);
        }

        Preference privacy = c("privacy_preference");
        if (privacy != null) {
            privacy.s = new InfoPreferenceClickListener(this, privacy, 1);
        }

        Preference about = c("about_preference");
        if (about != null) {
            about.s = new ActionPreferenceClickListener(this, about, 0);
        }

        SwitchPreference killSwitch = (SwitchPreference) c("kill_switch_activated");
        if (killSwitch != null) {
            killSwitch.s = new KillSwitchClickListener(this, killSwitch);
        }

        bindItem(primaryItem);
        bindItem(secondaryItem);

        Preference overrideLocale = c("override_locale");

        if (overrideLocale != null) {
            overrideLocale.s = new CallbackDelegate(this, 2);
        }

        // Set before the upload listener is bound and before the switches are synced.
        bindingsReady = true;
        Preference upload = c("upload_preference");
        if (upload != null) {
            upload.s = new ActionPreferenceClickListener(this, upload, 1);
            upload.N(true);
        }

        // Copies each switch's current b0_3 state into its paired preference.
        syncSwitchState(primaryItem);
        syncSwitchState(secondaryItem);
    }

    @Override
    public void H() {
        super.H();
        bindingsReady = false;
    }

    /**
     * Reverses the I(false) calls made by launchActivity on both items and clears awaitingResult.
     * testSpeed here is upload_preference.
     */
    @Override
    public void M() {
        super.M();
        Preference troubleshooting = c("troubleshooting_preference");
        Preference privacy = c("privacy_preference");
        Preference about = c("about_preference");
        Preference testSpeed = c("upload_preference");

        if (testSpeed != null) {
            testSpeed.I(true);
        }

        if (troubleshooting != null) {
            troubleshooting.I(true);
        }

        if (privacy != null) {
            privacy.I(true);
        }

        if (about != null) {
            about.I(true);
        }

        SettingsItem item = primaryItem;
        item.getSwitchPreference().I(true);
        item.getPreference().I(true);

        item = secondaryItem;
        item.getSwitchPreference().I(true);
        item.getPreference().I(true);

        awaitingResult = false;
    }

    // Inflates the root preferences and installs the requested screen.
    @Override
    public void h0(Bundle savedInstanceState, String rootKey) {
        androidx.preference.c_2 preferenceManager = this.i0;
        // Precondition: i0 must already be set, otherwise a RuntimeException is thrown.
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        Context context = Y();

        // e stays true only while the tree is inflated and attached. A pending editor in d is
        // applied once before e is cleared.
        preferenceManager.e = true;
        d1.c_2 inflater = new d1.c_2(context, preferenceManager);
        XmlResourceParser parser = context.getResources().getXml(R.xml.root_preferences);
        Preference rootPreferences;
        try {
            rootPreferences = inflater.c(parser, null);
        } finally {
            parser.close();
        }

        PreferenceScreen screen = (PreferenceScreen) rootPreferences;
        Preference root = screen;
        root.y(preferenceManager);
        SharedPreferences.Editor editor = preferenceManager.d;
        if (editor != null) {
            editor.apply();
        }

        boolean result = false;
        preferenceManager.e = false;

        // A null rootKey keeps the whole root screen. Any other key must name a nested
        // PreferenceScreen, and a missing key also fails the instanceof check and throws.
        if (rootKey != null) {
            root = screen.Q(rootKey);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey
                        + " is not a PreferenceScreen");
            }
        }

        PreferenceScreen target = (PreferenceScreen) root;
        preferenceManager = this.i0;
        PreferenceGroup oldScreen = preferenceManager.g;
        // The old screen gets B() only when it is replaced. Passing the same screen leaves result
        // false, so nothing is queued.
        if (target != oldScreen) {
            if (oldScreen != null) {
                oldScreen.B();
            }
            preferenceManager.g = target;
            result = true;
        }

        if (result && target != null) {
            k0 = true;
            // Skips queueing when a message with what 1 is already pending, so repeated calls post
            // it once.
            if (l0 && !n0.hasMessages(1)) {
                n0.obtainMessage(1).sendToTarget();
            }
        }
    }

    public final void showConfirmDialog(SettingsItem item, DialogInterface.OnClickListener listener) {
        Context context = W();
        // Theme follows layout direction: DialogTheme_Rtl for right-to-left, DialogTheme_Ltr
        // otherwise.
        int theme = R.style.DialogTheme_Ltr;
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            theme = R.style.DialogTheme_Rtl;
        }

        androidx.appcompat.app.d_2.a_2 builder =
                new androidx.appcompat.app.d_2.a_2(new ContextThemeWrapper(context, theme));

        builder.c(R.string.ok, listener);
        // Cancel is routed to ActionDialogClickListener with the item. The message is the item's
        // title resource.
        builder.b(R.string.cancel, new ActionDialogClickListener(item, 0));
        int messageResId = item.getTitleResId();
        AlertController.b_2 params = builder.a;
        params.d = params.a.getText(R.string.warning);
        params = builder.a;
        params.f = params.a.getText(messageResId);
        builder.a.m = false;

        Dialog dialog = builder.a();
        Window window = dialog.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
        dialog.show();
    }

    public final void bindItem(SettingsItem item) {
        Preference switchPreference = item.getSwitchPreference();
        switchPreference.s = new SwitchPreferenceClickListener(this, switchPreference, item, 0);
        item.getPreference().s = new SettingsCallbackRouter(this, item);
    }

    public final boolean isVpnActive() {
        boolean state = false;
        SettingsActivity activity = (SettingsActivity) j();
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
        Intent broadcast = new Intent(W().getApplicationContext(), VpnConnectionManager.class);
        broadcast.setAction(action);
        c1.a_2.a(W().getApplicationContext()).c(broadcast);
    }

    public final void launchActivity(SettingsItem item) {
        Preference preference = item.getPreference();
        // Both preferences get I(false) until M reverses it.
        preference.I(false);

        item.getSwitchPreference().I(false);

        Class<?> target = item.getTargetClass();
        Intent intent = new Intent(j(), target);

        // The request code is the summary resource id, so the two items need distinct ids for
        // handleActivityResult to tell them apart.
        int requestCode = item.getSummaryResId();
        W().startActivityForResult(intent, requestCode);
    }

    public final void handleActivityResult(int requestCode, SettingsItem item) {
        if (requestCode != item.getSummaryResId()) {
            return;
        }

        TwoStatePreference switchPreference = item.getSwitchPreference();
        // If the switch's b0_3 is already set, nothing happens, so there is no repeated snackbar
        // or onSelected call.
        if (switchPreference.b0_3) {
            return;
        }

        switchPreference.Q(true);

        // awaitingResult chooses which checked message the snackbar shows.
        DialogHelper.showSnackbar(S, item.getCheckedResId(awaitingResult), -1);

        syncSwitchState(item);
        item.onSelected();
    }

    public final void syncSwitchState(SettingsItem preference) {
        preference.getPreference().N(preference.getSwitchPreference().b0_3);
    }
}
