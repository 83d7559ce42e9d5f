package settings.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selralor.eclipsevpn.coreui.settings.SettingsActivity;

/**
 * OnClickListener that opens an URL.
 */
public final class OpenUrlClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final String url;

    /**
     * Create a click listener that opens an URL.
     * @param activity The hosting {@link SettingsActivity}
     * @param url The URL to open.
     */
    public OpenUrlClickListener(SettingsActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    /**
     * {@inheritDoc}
     *
     * @param view {@inheritDoc}
     */
    @Override
    public final void onClick(View view) {
        // The URL is parsed on every click. The view action lets the system choose the app. If no
        // app handles it, ActivityNotFoundException is thrown.
        Uri uri = Uri.parse(url);
        activity.startActivity(new Intent("android.intent.action.VIEW", uri));
    }
}
