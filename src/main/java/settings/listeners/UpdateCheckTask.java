/*
 * Completion callback that MultiTaskHandler.onPreferenceClick hands to UpdateRetriever. It
 * re-enables the clicked preference and restores the update preference's title.
 */
package settings.listeners;

import androidx.preference.Preference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

import kotlin.jvm.functions.Function0;

public final class UpdateCheckTask implements Function0 {
    public final SettingsFragment fragment;
    public final Preference preference;

    public UpdateCheckTask(SettingsFragment fragment, Preference preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public final Object invoke() {
        preference.setEnabled(true);
        // This local variable shadows the field. The clicked preference has already been
        // re-enabled above, and here "update_preference" is looked up separately, so a missing key
        // only skips the title reset.
        Preference preference = fragment.findPreference("update_preference");
        if (preference != null) {
            preference.setTitle(R.string.update_check_title);
        }
        return null;
    }
}
