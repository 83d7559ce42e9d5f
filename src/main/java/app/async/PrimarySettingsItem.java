/*
 * Describes the proxy entry of the settings screen to the shared SettingsItem handling. Each call
 * looks up its switch or entry in the fragment by key, picks string resources from the switch
 * state, and names the activity the entry opens.
 */
package app.async;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import settings.listeners.SettingsItem;

/**
 * The proxy item: switch "proxy_switch_activated" with the "proxy_preference" entry that opens
 * ProxySettingsActivity.
 */
public final class PrimarySettingsItem implements SettingsItem {
    public final SettingsFragment fragment;

    public PrimarySettingsItem(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSelected() {
        // Updates the entry's summary to match the switch's current state. Both lookups use
        // findPreference, which returns null when the key is not in the fragment's hierarchy, so
        // this call needs both keys present.
        getPreference().setSummary(getSummaryResIdFor(getSwitchPreference().isChecked()));
    }

    @Override
    public SwitchPreference getSwitchPreference() {
        return fragment.findPreference("proxy_switch_activated");
    }

    @Override
    public int getTitleResId() {
        return R.string.proxy_stop_vpn_message;
    }

    @Override
    public int getSummaryResId() {
        return R.string.proxy_summary_on;
    }

    @Override
    public int getSummaryResIdFor(boolean value) {
        // true gives proxy_summary_on and false gives proxy_summary_off. getSummaryResId returns
        // the same string as the true case.
        return value ? R.string.proxy_summary_on : R.string.proxy_summary_off;
    }

    @Override
    public int getCheckedResId(boolean value) {
        // getCheckedResId(true) gives proxy_turned_on_pending and getCheckedResId(false) gives
        // proxy_turned_on.
        return value ? R.string.proxy_turned_on_pending : R.string.proxy_turned_on;
    }

    @Override
    public Class<?> getTargetClass() {
        return ProxySettingsActivity.class;
    }

    @Override
    public Preference getPreference() {
        return fragment.findPreference("proxy_preference");
    }
}
