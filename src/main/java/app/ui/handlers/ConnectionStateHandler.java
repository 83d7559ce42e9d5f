/*
 * Kotlin callback that takes an Integer and, without using its value, repeats the end-of-animation
 * steps of ConnectAnimatorListener: it shows the error dialog through MainActivity's connection
 * manager, makes its links clickable and checks VPN permission.
 */
package app.ui.handlers;

import com.selralor.eclipsevpn.coreui.ErrorDialogFactory;
import com.selralor.eclipsevpn.coreui.MainActivity;
import com.selralor.eclipsevpn.coreui.VpnConnectionManager;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class ConnectionStateHandler implements Function1 {
    public final MainActivity activity;

    public ConnectionStateHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object object) {
        MainActivity mainActivity = this.activity;
        // The cast still throws ClassCastException on a non-Integer argument.
        Integer num = (Integer)object;
        VpnConnectionManager connectionManager = mainActivity.connectionManager;

        Objects.requireNonNull(connectionManager);

        connectionManager.makeLinksClickable(new ErrorDialogFactory().show(connectionManager.context, false));

        mainActivity.connectionManager.checkVpnPermission(false);
        // Returns null rather than a Unit value.
        return null;
    }
}
