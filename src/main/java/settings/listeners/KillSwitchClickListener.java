package settings.listeners;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

/**
 * The kill switch applies from the next connection. While the VPN runs, a change is held back:
 * the switch returns to its old state and a dialog asks to stop the VPN; OK stops it and makes
 * the change (StopVpnAndUpdateListener), Cancel leaves it.
 */
public final class KillSwitchClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final SwitchPreference switchPref;

    public KillSwitchClickListener(SettingsFragment fragment, SwitchPreference switchPref) {
        this.fragment = fragment;
        this.switchPref = switchPref;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (!fragment.isVpnActive()) {
            return true;
        }
        switchPref.setChecked(!switchPref.isChecked());
        Context context = fragment.requireActivity();
        int theme = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? R.style.DialogTheme_Rtl : R.style.DialogTheme_Ltr;
        new AlertDialog.Builder(new ContextThemeWrapper(context, theme))
                .setTitle(R.string.warning)
                .setMessage(R.string.kill_switch_stop_vpn_message)
                .setPositiveButton(R.string.ok,
                        new StopVpnAndUpdateListener(fragment, switchPref, R.string.kill_switch_changed))
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show();
        return true;
    }
}
