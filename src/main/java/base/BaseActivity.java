package base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.logging.Log2;

import com.selralor.eclipsevpn.coreui.VpnConnectionManager;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState;

import java.util.Locale;

/**
 * Base of the app's screens: applies the "override_locale" preference, and keeps the VPN's state in
 * connectionStatus: it starts from the state the app already holds (VpnConnectionManager.currentState,
 * which the main screen keeps), then follows the service's "StateChange" broadcasts.
 */
public class BaseActivity extends AppCompatActivity {

    public ConnectionState connectionStatus = VpnConnectionManager.currentState;

    public LocalBroadcastManager broadcastManager;

    public final Helper helper = new Helper();

    /** Listens for the state broadcasts and for "recreate_activity" (a new language). */
    public final class Helper extends BroadcastReceiver {
        private boolean registered;

        void register() {
            IntentFilter filter = new IntentFilter("StateChange");
            filter.addAction("recreate_activity");
            broadcastManager.registerReceiver(this, filter);
            registered = true;
        }

        /** Stops listening; this activity is then no longer recreated on a language change. */
        public void release() {
            if (registered) {
                broadcastManager.unregisterReceiver(this);
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("recreate_activity".equals(intent.getAction())) {
                recreate();
                return;
            }
            String state = intent.getStringExtra("state");
            if ("Connected".equals(state)) {
                connectionStatus = ConnectionState.CONNECTED;
            } else if ("Connecting".equals(state)) {
                connectionStatus = ConnectionState.CONNECTING;
            } else if ("Disconnected".equals(state)) {
                connectionStatus = ConnectionState.DISCONNECTED;
            }
        }
    }

    public ConnectionState getConnectionState() {
        return connectionStatus;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        attachBaseContextWithConfiguration(newBase, new Configuration(newBase.getResources().getConfiguration()));
    }

    /** Attaches newBase with the given configuration, in the "override_locale" language if one is set. */
    public void attachBaseContextWithConfiguration(Context newBase, Configuration configuration) {
        String tag = PreferenceManager.getDefaultSharedPreferences(newBase).getString("override_locale", null);
        if (tag != null && !tag.isEmpty()) {
            Locale locale = Locale.forLanguageTag(tag);
            configuration.setLocale(locale);
        }
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.logger.initialize(getApplicationContext(), false);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        helper.register();
    }

    @Override
    protected void onDestroy() {
        helper.release();
        super.onDestroy();
    }
}
