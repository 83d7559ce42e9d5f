package settings.listeners;

import androidx.preference.Preference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

import app.ovpn.download.UpdateRetriever;

/**
 * "Check for updates" (the used branch of MultiTaskHandler kind 0, which stays out of the build
 * with its library branches): starts the update check; UpdateResultHandler shows the outcome and
 * UpdateCheckTask restores the preference.
 */
public final class UpdatePreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public UpdatePreferenceClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        UpdateRetriever.instance.retrieveUpdate(fragment.requireActivity(), null,
                new UpdateResultHandler(fragment), new UpdateCheckTask(fragment, preference));
        preference.setEnabled(false);
        preference.setTitle(R.string.update_check_ongoing);
        // UpdateResultHandler clears the flag with the preference reset.
        fragment.awaitingResult = true;
        return true;
    }
}
