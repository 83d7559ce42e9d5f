package settings.listeners;

import android.content.Intent;

import androidx.preference.Preference;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.selralor.eclipsevpn.coreui.settings.WebPage;
import com.selralor.eclipsevpn.coreui.settings.WebViewActivity;

/**
 * Opens a bundled page in WebViewActivity: kind 0 the troubleshooting page, kind 1 the privacy
 * policy. The preference stays disabled until the fragment resumes, so a second tap opens nothing.
 */
public final class InfoPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final Preference preference;
    public final int kind;

    public InfoPreferenceClickListener(SettingsFragment fragment, Preference preference, int kind) {
        this.fragment = fragment;
        this.preference = preference;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceClick(Preference clicked) {
        preference.setEnabled(false);
        WebPage page = kind == 0 ? WebPage.TROUBLESHOOTING : WebPage.PRIVACY;
        Intent intent = new Intent(fragment.requireActivity(), WebViewActivity.class);
        intent.putExtra("SelectPageKey", page.name());
        fragment.startActivity(intent);
        return true;
    }
}
