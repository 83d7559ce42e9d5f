/*
 * Checks that a screen built on BaseActivity takes its language from the override_locale
 * preference and tracks the connection state from local StateChange broadcasts until its helper is
 * released. The preference is committed before the activity is built, so the locale is in place
 * when setup() runs. Each broadcast is followed by idling the main looper, because
 * LocalBroadcastManager delivers on the main thread after sendBroadcast returns.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /** The smallest screen on BaseActivity. */
    public static class Screen extends BaseActivity {
    }

    @Test
    public void appliesOverrideLocaleAndFollowsTheServiceState() {
        // commit() stores the value before returning, so it is there when setup() creates the
        // screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("override_locale", "fa").commit();
        // setup() takes the screen through create, start, resume and visible, so the locale and
        // the state listening are live before any assertion.
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        assertEquals("fa", screen.getResources().getConfiguration().locale.getLanguage());

        // Without the service nothing is broadcast and the state is DISCONNECTED.
        assertSame(ConnectionState.DISCONNECTED, screen.getConnectionState());
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        lbm.sendBroadcast(new Intent("StateChange").putExtra("state", "Connecting"));
        ShadowLooper.idleMainLooper();
        // The field is read directly here while the other checks go through getConnectionState(),
        // so both views of the state are covered.
        assertSame(ConnectionState.CONNECTING, screen.connectionStatus);
        lbm.sendBroadcast(new Intent("StateChange").putExtra("state", "Connected"));
        ShadowLooper.idleMainLooper();
        assertSame(ConnectionState.CONNECTED, screen.getConnectionState());

        // Released (as SettingsActivity is before a language change), it follows no more.
        screen.helper.release();
        lbm.sendBroadcast(new Intent("StateChange").putExtra("state", "Disconnected"));
        ShadowLooper.idleMainLooper();
        // Still CONNECTED: after release() the Disconnected broadcast no longer reaches the
        // screen, so its last state stays.
        assertSame(ConnectionState.CONNECTED, screen.getConnectionState());
        controller.destroy();
    }
}
