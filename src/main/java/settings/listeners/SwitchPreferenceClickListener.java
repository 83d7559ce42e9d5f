package settings.listeners;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

/**
 * The switch of a "switch + configure" item (kind 0). Turning it on opens the item's configure
 * screen, whose RESULT_OK turns it on for good (SettingsFragment.handleActivityResult); turning it
 * off applies at once. While the VPN runs, either change first asks to stop it, and Cancel flips
 * the switch back.
 */
public final class SwitchPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final Preference preference;
    public final SettingsItem item;
    public final int kind;

    public SwitchPreferenceClickListener(SettingsFragment fragment, Preference preference, SettingsItem item,
            int kind) {
        this.fragment = fragment;
        this.preference = preference;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceClick(Preference clicked) {
        SwitchPreference switchPref = item.getSwitchPreference();
        boolean vpnActive = fragment.isVpnActive();
        if (switchPref.isChecked()) {
            if (vpnActive) {
                fragment.showConfirmDialog(item, new StopVpnAndRetryListener(fragment, switchPref, item));
            } else {
                switchPref.setChecked(false);
                fragment.launchActivity(item);
            }
        } else if (vpnActive) {
            fragment.showConfirmDialog(item, new StopVpnAndDismissListener(fragment, item));
        } else {
            fragment.syncSwitchState(item);
            item.onSelected();
        }
        return true;
    }
}
