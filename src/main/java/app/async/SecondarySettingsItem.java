/*
 * Describes the split-tunnel entry of the settings screen to the shared SettingsItem handling. It
 * finds its switch and its entry in the fragment by key, chooses summary and message strings from
 * the switch state, and names the activity the entry opens.
 */
package app.async;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

import settings.listeners.SettingsItem;

/**
 * The split-tunnel item: switch "split_tunnel_activated" with the "split_tunnel_preference" entry that opens
 * SplitTunnelActivity.
 */
public final class SecondarySettingsItem implements SettingsItem {
    public final SettingsFragment fragment;

    public SecondarySettingsItem(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSelected() {
        // Sets the entry's summary from whether the switch is on. findPreference returns null for
        // an unknown key, so both keys must exist in the fragment.
        getPreference().setSummary(getSummaryResIdFor(getSwitchPreference().isChecked()));
    }

    @Override
    public SwitchPreference getSwitchPreference() {
        return fragment.findPreference("split_tunnel_activated");
    }

    @Override
    public int getTitleResId() {
        return R.string.split_tunnel_stop_vpn_message;
    }

    @Override
    public int getSummaryResId() {
        return R.string.split_tunnel_summary_on;
    }

    @Override
    public int getSummaryResIdFor(boolean value) {
        // true gives split_tunnel_summary_on and false gives split_tunnel_summary_off.
        // getSummaryResId returns the same string as the true case.
        return value ? R.string.split_tunnel_summary_on : R.string.split_tunnel_summary_off;
    }

    @Override
    public int getCheckedResId(boolean value) {
        // getCheckedResId(true) gives the pending message and getCheckedResId(false) gives
        // split_tunnel_turned_on.
        return value ? R.string.split_tunnel_turned_on_pending : R.string.split_tunnel_turned_on;
    }

    @Override
    public Class<?> getTargetClass() {
        return SplitTunnelActivity.class;
    }

    @Override
    public Preference getPreference() {
        return fragment.findPreference("split_tunnel_preference");
    }
}
