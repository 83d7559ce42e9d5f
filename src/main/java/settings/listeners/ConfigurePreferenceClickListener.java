package settings.listeners;

import androidx.preference.Preference;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

/**
 * The configure entry of a "switch + configure" item opens the item's screen (the used branch of
 * SettingsCallbackRouter.onPreferenceClick, which stays out of the build with its library branches).
 */
public final class ConfigurePreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final SettingsItem item;

    public ConfigurePreferenceClickListener(SettingsFragment fragment, SettingsItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.launchActivity(item);
        return true;
    }
}
