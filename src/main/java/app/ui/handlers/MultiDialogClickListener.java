/*
 * Dialog click listener whose type code picks what the click does to its target. Type 0 tells the
 * connection manager's callbacks that a dialog was cancelled. Types 1, 2 and 4 close ServerPicker,
 * WebViewActivity or UploadErrorLogsActivity. Type 3 runs a DialogAction. Any other value
 * re-enables a menu item.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.view.MenuItem;

import app.base.DialogAction;

import com.selralor.eclipsevpn.coreui.ServerPicker;
import com.selralor.eclipsevpn.coreui.VpnConnectionManager;
import com.selralor.eclipsevpn.coreui.settings.WebViewActivity;
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity;
import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

public final class MultiDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;

    public final Object target;

    /**
     * Arguments are target first, then type, as in DialogActionClickListener and
     * MultiActionClickListener.
     */
    public MultiDialogClickListener(Object object, int i) {
        this.type = i;
        this.target = object;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                ((VpnConnectionManager)this.target).callbacks.onDialogCancelled();
                return;
            case 1: {
                ServerPicker serverPicker = (ServerPicker)this.target;
                int j = ServerPicker.NONE;
                serverPicker.finish();
                return;
            }
            case 2: {
                WebViewActivity webViewActivity = (WebViewActivity)this.target;
                int j = WebViewActivity.DEFAULT_INT;
                webViewActivity.finish();
                return;
            }
            case 3: {
                // Only this case accepts a null target: the cast lets null through and perform is
                // skipped.
                DialogAction action = (DialogAction)this.target;
                if (action != null)
                    action.perform();
                return;
            }
            case 4: {
                UploadErrorLogsActivity logsActivity = (UploadErrorLogsActivity)this.target;
                int j = UploadErrorLogsActivity.DEFAULT_INT;
                logsActivity.finish();
                return;
            }
            default: {
                MenuItem menuItem = (MenuItem)this.target;

                int jj = SplitTunnelActivity.DEFAULT_INT;

                menuItem.setEnabled(true);
                return;
            }
        }
    }
}
