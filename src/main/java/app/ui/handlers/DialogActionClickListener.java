/*
 * Dialog click listener whose action is chosen by the type given at construction; each case casts
 * target to the class it expects. Type 0 stops the VPN and opens the server picker, type 1 turns
 * off the show_again preference, and any other value re-enables a menu item. A target of the wrong
 * class for its type throws ClassCastException on click.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MenuItem;

import app.util.DialogHelper;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.ErrorDialogFactory;
import com.selralor.eclipsevpn.coreui.ServerPicker;
import com.selralor.eclipsevpn.coreui.VpnConnectionManager;
import com.selralor.eclipsevpn.logging.ReviewLogsActivity;

public final class DialogActionClickListener implements DialogInterface.OnClickListener {
    public final int type;

    public final Object target;

    public DialogActionClickListener(Object object, int i) {
        this.type = i;
        this.target = object;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0: {
                VpnConnectionManager connectionManager = (VpnConnectionManager)this.target;
                // This is the Disconnect button of the warning built in MultiActionClickListener.
                // The VPN is stopped before the snackbar and the picker, so the new server is
                // chosen while disconnected.
                connectionManager.stopVpn();

                DialogHelper.showSnackbar(connectionManager.activity
                        .findViewById(android.R.id.content), R.string.main_new_server_disconnected_toast, -1);
                // Request code 20 matches the one MultiActionClickListener uses to open the picker
                // when already disconnected.
                connectionManager.launchActivityForResult(ServerPicker.class, 20);
                return;
            }
            case 1: {
                SharedPreferences preferences = (SharedPreferences)this.target;
                int j = ErrorDialogFactory.DEFAULT_INT;
                // apply writes asynchronously, so the value may not be on disk yet when the dialog
                // closes.
                preferences.edit().putBoolean("show_again", false).apply();
                return;
            }
            default: {
                MenuItem menuItem = (MenuItem)this.target;
                int j = ReviewLogsActivity.DEFAULT_INT;
                menuItem.setEnabled(true);
                return;
            }
        }
    }
}
