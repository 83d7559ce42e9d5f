/*
 * Runs one of four fixed dialog-button actions, chosen by the action code given at construction,
 * against a target whose type must match that code. The button index is ignored, so every button
 * wired to this listener does the same thing.
 */
package settings.listeners;

import android.content.DialogInterface;

import com.selralor.eclipsevpn.logging.ReviewLogsActivity;
import com.selralor.eclipsevpn.proxies.ui.ProxyAppExclusionActivity;

import app.base.DialogAction;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int action;

    public ActionDialogClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each case casts target to a different type, so a wrong target for the code throws
        // ClassCastException. Any code other than 0, 1 or 2 finishes a ProxyAppExclusionActivity.
        switch (action) {
            case 0 :
                SettingsItem item = (SettingsItem) target;
                // Flips the switch: a checked switch becomes unchecked, and an unchecked one
                // becomes checked.
                item.getSwitchPreference().setChecked(!item.getSwitchPreference().isChecked());
                break;

            case 1:
                ((DialogAction) target).perform();
                break;

            case 2:
                ReviewLogsActivity reviewLogsActivity = (ReviewLogsActivity) target;
                reviewLogsActivity.uploadStarted = false;
                break;

            default:
                ProxyAppExclusionActivity proxyAppExclusionActivity = (ProxyAppExclusionActivity) target;
                proxyAppExclusionActivity.finish();
                break;
        }
    }
}
