/*
 * Exercises the proxy settings screen under Robolectric against a local upstream proxy server that
 * each test starts with fixed credentials and closes afterwards. Tests fill the four text fields,
 * press submit and read the outcome through snackbars, dialogs, the activity's mConnecting flag
 * and the default shared preferences, where a successful save lands. Covered paths are field
 * validation order, the hostname/IP toggle, the local-proxy path (picking an excluded app, the
 * warning, stopping a running VPN and waiting for its Disconnected broadcast before the proxy
 * check), refused logins, a port with nothing listening, cancelling a running check, and an
 * uninstalled excluded app.
 */
package com.selralor.eclipsevpn.proxies.ui;

import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.await;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.click;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.forgetEarlierSnackbars;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.install;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.latestDialog;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.message;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.proxy.user.ProxyStore;

import state.Closer;
import stubs.proxy.UpstreamProxyServer;

@RunWith(RobolectricTestRunner.class)
public class ProxySettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences hold destinationType and the saved proxy; some tests preload them
     * before launch to skip the local warning or name an excluded app.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private UpstreamProxyServer proxy;
    private InetSocketAddress address;

    @Before
    public void startProxy() throws Exception {
        install("org.example.proxyapp", "Proxy App");
        proxy = new UpstreamProxyServer("user", "secret");
        // start() returns the listening address; only its port is used, with a loopback name as
        // the destination.
        address = proxy.start();
    }

    @After
    public void stopProxy() throws Exception {
        // Closed after each test so its port is released before the next one starts another.
        proxy.close();
    }

    private ProxySettingsActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // listeners are live.
        return Robolectric.buildActivity(ProxySettingsActivity.class).setup().get();
    }

    /**
     * Sets text directly: text watchers react, as the exclusion-section test shows, but focus-loss
     * checks run only when a test calls them.
     */
    private void fill(ProxySettingsActivity activity, String dest, String port, String user, String password) {
        activity.getProxyDestinationInput().setText(dest);
        activity.getProxyPortInput().setText(port);
        activity.getProxyUsernameInput().setText(user);
        activity.getProxyPasswordInput().setText(password);
    }

    @Test
    public void submitChecksTheFieldsInOrder() throws Exception {
        // Each row trips one check while the earlier fields are valid, so together they pin the
        // order: blank destination, port 70000 above 65535, a username of only a space with a
        // password, a username without a password, a hostname with an underscore, a three-part
        // address under the IP option, and a valid loopback address with no excluded app chosen.
        String[][] cases = {
                // destination, port, username, password, IP radio?, expected message
                {" ", "8080", "", "", "", context.getString(R.string.proxy_dest_error)},
                {"example.com", "70000", "", "", "", context.getString(R.string.proxy_port_error)},
                {"example.com", "8080", " ", "pw", "", context.getString(R.string.proxy_username_missing_error)},
                {"example.com", "8080", "me", "", "", context.getString(R.string.proxy_password_missing_error)},
                {"bad_host", "8080", "", "", "", context.getString(R.string.proxy_hostname_format_error)},
                {"10.0.0", "8080", "", "", "ip", context.getString(R.string.proxy_ip_address_format_error)},
                {"127.0.0.1", "8080", "", "", "ip", context.getString(R.string.proxy_requires_excluded_app)},
        };
        for (String[] c : cases) {
            // A fresh screen each case, and no earlier snackbar queued before this one.
            forgetEarlierSnackbars();
            // A new activity per case keeps one case's field state and dialogs away from the next.
            ProxySettingsActivity activity = launch();
            View root = activity.getWindow().getDecorView();
            (c[4].isEmpty() ? activity.getHostnameButton() : activity.getIpAddressButton()).performClick();
            fill(activity, c[0], c[1], c[2], c[3]);
            activity.getMSubmitButton().performClick();
            // The failure message carries destination and port so it names its case; snackbar()
            // returns whatever it last saw if the expected text never appears.
            assertEquals(c[0] + ":" + c[1], c[5], snackbar(root, c[5]));
            // A rejected submit never enters the connecting state.
            assertFalse(activity.mConnecting);
        }
    }

    @Test
    public void destinationTypeFieldChecksAndExclusionSection() {
        ProxySettingsActivity activity = launch();
        EditText dest = activity.getProxyDestinationInput();
        // Choosing IP changes the label, switches the field to the phone input type and stores
        // destinationType; losing focus then validates the text as an address, so a hostname gets
        // the IP format error.
        activity.getIpAddressButton().performClick();
        assertEquals(context.getString(R.string.proxy_ip_address_option), activity.getMDestinationLabel().getText().toString());
        assertEquals(InputType.TYPE_CLASS_PHONE, dest.getInputType());
        assertEquals("ip_address", preferences.getString("destinationType", null));
        dest.setText("example.com");
        dest.getOnFocusChangeListener().onFocusChange(dest, false);
        assertEquals(context.getString(R.string.proxy_ip_address_format_error), dest.getError().toString());

        // Back on hostname, the same text passes the next focus-loss check and the error is
        // cleared.
        activity.getHostnameButton().performClick();
        assertEquals(context.getString(R.string.proxy_hostname_option), activity.getMDestinationLabel().getText().toString());
        assertEquals("hostname", preferences.getString("destinationType", null));
        dest.getOnFocusChangeListener().onFocusChange(dest, false);
        assertEquals(null, dest.getError());

        EditText port = activity.getProxyPortInput();
        // Eleven digits exceed the int range, and the focus-loss check still yields the port
        // error.
        port.setText("99999999999");
        port.getOnFocusChangeListener().onFocusChange(port, false);
        assertEquals(context.getString(R.string.proxy_port_error), port.getError().toString());

        // The exclusion section follows the destination as it is typed, with no focus change:
        // shown for localhost, hidden for a remote host.
        dest.setText("localhost");
        assertEquals(View.VISIBLE, activity.getProxyExclusionSection().getVisibility());
        dest.setText("example.com");
        assertEquals(View.GONE, activity.getProxyExclusionSection().getVisibility());
    }

    @Test
    public void localProxyThroughARunningVpnIsTestedAndSaved() throws Exception {
        ProxySettingsActivity activity = launch();
        List<Intent> stops = new ArrayList<>();
        // Collects the STOP broadcasts meant for the VPN service, so the test can see the screen
        // asked it to stop.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                stops.add(intent);
            }
        }, new IntentFilter("com.example.android.VirtualPrivateNetworkService.STOP"));

        // The proxy app comes from the picker.
        fill(activity, "localhost", String.valueOf(address.getPort()), "user", "secret");
        // The app button starts the picker for a result; feeding back RESULT_OK with a packageName
        // extra sets the excluded app, whose label comes from the installed package.
        activity.getProxyAppButton().performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ProxyAppExclusionActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("packageName", "org.example.proxyapp"));
        assertEquals("Proxy App", activity.excludedProxyAppName);

        // Marking the VPN connected makes submit go through the stop-VPN dialog after the
        // local-proxy warning.
        activity.connectionStatus = ConnectionState.CONNECTED;
        activity.getMSubmitButton().performClick();
        AlertDialog warning = latestDialog();
        assertEquals(context.getString(R.string.proxy_local_warning), message(warning));
        // The neutral button dismisses the warning and records that it should not be shown again.
        click(warning, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(preferences.getBoolean("show_again_proxy_local", true));

        AlertDialog stopVpn = latestDialog();
        assertEquals(context.getString(R.string.proxy_switch_message), message(stopVpn));
        // Confirming sends STOP by local broadcast; the screen stays in the connecting state until
        // the Disconnected state change arrives.
        click(stopVpn, DialogInterface.BUTTON_POSITIVE);
        await(() -> !stops.isEmpty());
        assertTrue(activity.mConnecting);
        // The service reports the VPN down; only then does the test of the proxy run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("StateChange").putExtra("state", "Disconnected"));
        // await keeps pumping the main looper while the proxy check runs, for up to 30 seconds,
        // until the screen finishes.
        await(activity::isFinishing);

        // On success every field, the excluded package and its label are stored along with a
        // detected proxy type.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("localhost", preferences.getString("proxyDest", null));
        assertEquals(String.valueOf(address.getPort()), preferences.getString("proxyPort", null));
        assertEquals("user", preferences.getString("proxyUsername", null));
        assertEquals("secret", preferences.getString("proxyPassword", null));
        assertEquals("org.example.proxyapp", preferences.getString("excludedProxyPackage", null));
        assertEquals("Proxy App", preferences.getString("excludedProxyAppName", null));
        // SOCKS4 carries no password, so the stand-in answers as HTTP or SOCKS5.
        int type = preferences.getInt("proxyType", -1);
        // The detected type number is the failure message, so a wrong type shows what was stored.
        assertTrue(String.valueOf(type), type == ProxyStore.TYPE_HTTP || type == ProxyStore.TYPE_SOCKS5);
    }

    @Test
    public void refusedLoginShowsItsErrorAndUnlocksTheForm() throws Exception {
        // Preloading turns off the local warning and names an excluded app, so submit goes
        // straight to the proxy check.
        preferences.edit().putBoolean("show_again_proxy_local", false)
                .putString("excludedProxyPackage", "org.example.proxyapp").apply();
        ProxySettingsActivity activity = launch();
        fill(activity, "localhost", String.valueOf(address.getPort()), "user", "wrong");
        activity.getMSubmitButton().performClick();
        // The click sets mConnecting at once; the check's end clears it.
        assertTrue(activity.mConnecting);
        await(() -> !activity.mConnecting);

        // A wrong password gives the authentication dialog, restores the submit label and
        // re-enables the fields; nothing is saved, so proxyType reads as the -1 default.
        assertEquals(context.getString(R.string.proxy_authentication_incorrect_error), message(latestDialog()));
        assertEquals(context.getString(R.string.proxy_submit), activity.getMSubmitButton().getText().toString());
        assertTrue(activity.getProxyDestinationInput().isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals(-1, preferences.getInt("proxyType", -1));
    }

    @Test
    public void proxyAnsweringInNoProtocolShowsTheLocalError() throws Exception {
        preferences.edit().putBoolean("show_again_proxy_local", false)
                .putString("excludedProxyPackage", "org.example.proxyapp").apply();
        ProxySettingsActivity activity = launch();
        int closed;
        // Binding port 0 and closing at once yields a loopback port with nothing listening, so the
        // proxy check gets no answer in any protocol.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = gone.getLocalPort();
        }
        fill(activity, "localhost", String.valueOf(closed), "", "");
        activity.getMSubmitButton().performClick();
        await(() -> !activity.mConnecting);

        // With a localhost destination the dialog shows the local variant of the unable-to-connect
        // message.
        assertEquals(context.getString(R.string.proxy_unable_to_connect_error_message_local), message(latestDialog()));
    }

    @Test
    public void submitWhileTestingCancelsTheTest() throws Exception {
        // This socket never accepts, so connections wait in its backlog of 50 and the proxy check
        // is still running when submit is pressed again.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            preferences.edit().putBoolean("show_again_proxy_local", false)
                    .putString("excludedProxyPackage", "org.example.proxyapp").apply();
            ProxySettingsActivity activity = launch();
            fill(activity, "127.0.0.1", String.valueOf(silent.getLocalPort()), "", "");
            activity.getMSubmitButton().performClick();
            assertTrue(activity.mConnecting);
            // Closer.current tracks the running check: active after the first press, cancelled
            // after the second.
            assertTrue(Closer.current.isActive());

            // A second press while connecting cancels at once: the flag drops and the fields
            // unlock without waiting on the socket.
            activity.getMSubmitButton().performClick();
            assertFalse(activity.mConnecting);
            assertTrue(Closer.current.isCancelled());
            assertTrue(activity.getProxyPortInput().isEnabled());
        }
    }

    @Test
    public void uninstalledProxyAppAlertAndHelp() {
        // A saved local destination whose excluded package is not installed, with the label the
        // alert should name.
        preferences.edit().putString("proxyDest", "localhost").putString("excludedProxyPackage", "org.example.gone")
                .putString("excludedProxyAppName", "Gone Proxy").apply();
        ProxySettingsActivity activity = launch();
        // The alert appears at launch and names the app by its stored label, while the exclusion
        // text stays hidden.
        assertEquals(context.getString(R.string.proxy_local_uninstalled_error, "Gone Proxy"), message(latestDialog()));
        assertEquals(View.GONE, activity.getProxyAppExclusionText().getVisibility());

        // The help menu item opens the help description dialog.
        shadowOf(activity).clickMenuItem(R.id.help_menu_button);
        assertEquals(context.getString(R.string.proxy_help_description), message(latestDialog()));
    }
}
