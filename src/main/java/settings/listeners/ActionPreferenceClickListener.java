/*
 * Handles clicks on two settings entries, chosen by kind: kind 1 disables its preference and
 * starts the error-log upload screen, and every other kind, not only 0, shows an about dialog
 * themed for the current layout direction.
 */
package settings.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity;

import app.locale.TlsHelper;

/**
 * Kind 0 (about) shows the app's name and version; kind 1 (report a problem) opens
 * UploadErrorLogsActivity, and its preference stays disabled until the fragment resumes.
 */
public final class ActionPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final Preference preference;
    public final int kind;

    public ActionPreferenceClickListener(SettingsFragment fragment, Preference preference, int kind) {
        this.fragment = fragment;
        this.preference = preference;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceClick(Preference clicked) {
        Context context = fragment.requireActivity();
        // The preference field, not the clicked argument, is disabled before the launch, so a
        // quick second tap can't start another upload screen while it stays disabled.
        if (kind == 1) {
            preference.setEnabled(false);
            fragment.startActivity(new Intent(context, UploadErrorLogsActivity.class));
            return true;
        }
        int theme = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? R.style.DialogTheme_Rtl : R.style.DialogTheme_Ltr;
        // The message resource takes two format arguments, the app name and the version name from
        // TlsHelper; the OK button has no listener and only closes the dialog.
        new AlertDialog.Builder(new ContextThemeWrapper(context, theme))
                .setTitle(R.string.about_title)
                .setMessage(context.getString(R.string.about_message,
                        context.getString(R.string.app_name), TlsHelper.getVersionName(context)))
                .setPositiveButton(R.string.ok, null)
                .show();
        // True tells the preference framework the click was handled.
        return true;
    }
}
