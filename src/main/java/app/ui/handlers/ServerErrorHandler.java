/*
 * Kotlin callback for ServerPicker. It receives a status code, hides the loading bar, and then
 * either shows an error dialog or loads the server list. Code 999 shows the proxy connection
 * error, any other code above 400 shows the empty-list message, and 400 or below loads the list.
 */
package app.ui.handlers;

import android.content.SharedPreferences;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.ServerPicker;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ServerErrorHandler implements Function1<Integer, Unit> {
    public final ServerPicker picker;

    public final SharedPreferences prefs;

    public ServerErrorHandler(ServerPicker serverPicker, SharedPreferences sharedPreferences) {
        this.picker = serverPicker;
        this.prefs = sharedPreferences;
    }

    @Override
    public final Unit invoke(Integer object) {
        int j;
        ServerPicker serverPicker = this.picker;
        SharedPreferences sharedPreferences = this.prefs;
        Integer integer = (Integer)object;
        // 4 is View.INVISIBLE, so the bar keeps its space in the layout.
        serverPicker.loadingBar.setVisibility(4);
        // 999 is tested first because it is also above 400 and would otherwise show the empty-list
        // message.
        if (integer.intValue() == 999) {
            j = R.string.proxy_unable_to_connect_error_message;

            if (sharedPreferences != null) {

                String string = sharedPreferences.getString("excludedProxyPackage", "");

                if (string != null) {

                    // A non-empty excludedProxyPackage switches to the local variant of the
                    // message. Null preferences or an empty value keep the general one.
                    if (!string.equals(""))
                        j = R.string.proxy_unable_to_connect_error_message_local;
                }
            }
            serverPicker.showMessageDialog(R.string.proxy_unable_to_connect_error_title, j);

        } else if (integer.intValue() > 400) {

            serverPicker.showMessageDialog(R.string.server_list_empty_title, R.string.server_list_empty_message);
        } else {

            serverPicker.loadServerList();
        }

        // Returns null instead of Unit.INSTANCE.
        return null;
    }
}
