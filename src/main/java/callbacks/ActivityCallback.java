package callbacks;

import android.app.Activity;
import android.content.Intent;

import app.base.DialogAction;

import com.selralor.eclipsevpn.proxies.ui.ProxyAppExclusionActivity;

/**
 * The action a screen's Save warning runs. For ProxyAppExclusionActivity: return the chosen app's
 * package as the result (extra "packageName") and close.
 */
public final class ActivityCallback implements DialogAction {
    public final Object owner;

    public ActivityCallback(ProxyAppExclusionActivity activity) {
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
}
