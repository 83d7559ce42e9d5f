package settings.listeners;

import com.selralor.eclipsevpn.proxies.ui.ProxyAppExclusionActivity;

import app.base.DialogAction;

/**
 * Cancel of the app-exclusion warning enables Save again (the used branch of MultiTaskHandler kind 1,
 * which stays out of the build with its library branches).
 */
public final class SaveMenuEnabler implements DialogAction {
    public final ProxyAppExclusionActivity activity;

    public SaveMenuEnabler(ProxyAppExclusionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void perform() {
        // While saveMenuItem is null, nothing is enabled.
        if (activity.saveMenuItem != null) {
            activity.saveMenuItem.setEnabled(true);
        }
    }
}
