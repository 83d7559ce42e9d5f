package callbacks;

import android.app.Activity;
import android.content.Intent;

import app.base.DialogAction;

import apps.AppEntry;

import com.selralor.eclipsevpn.proxies.ui.ProxyAppExclusionActivity;
import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

/**
 * The app lists' callback. For ProxyAppExclusionActivity it is the action the Save warning runs:
 * return the chosen app's package as the result (extra "packageName") and close. For
 * SplitTunnelActivity it follows the rows' checkboxes in the activity's selectedApps.
 */
public final class ActivityCallback implements DialogAction {
    public final Object owner;

    public ActivityCallback(ProxyAppExclusionActivity activity) {
        this.owner = activity;
    }

    public ActivityCallback(SplitTunnelActivity activity) {
        this.owner = activity;
    }

    @Override
    public void perform() {
        ProxyAppExclusionActivity activity = (ProxyAppExclusionActivity) owner;
        Intent result = new Intent();
        result.putExtra("packageName", activity.adapter.selectedItem.packageName);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /** A split tunnel row was tapped: its package joins or leaves the selection with its flag. */
    public void onAppToggled(AppEntry appEntry) {
        SplitTunnelActivity activity = (SplitTunnelActivity) owner;
        if (appEntry.selected) {
            activity.selectedApps.add(appEntry.packageName);
        } else {
            activity.selectedApps.remove(appEntry.packageName);
        }
    }
}
