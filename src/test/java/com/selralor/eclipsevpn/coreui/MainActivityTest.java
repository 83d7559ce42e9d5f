/*
 * Exercises MainActivity under Robolectric with no VPN service running. Each test starts the
 * screen through start(), which records the controller and idles past the start animation. The
 * tests then drive it with clicks, activity results and local broadcasts shaped like the service's
 * StateChange and IssueCaught messages. reset() clears static state that outlives a test and
 * registers stopReceiver, which logs each STOP action into sent so tests can count stop requests.
 * destroy() finishes the update check and then tears down every started screen.
 */
package com.selralor.eclipsevpn.coreui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.dao.RegionDatabaseManager;
import app.ovpn.download.UpdateChecks;
import app.ui.handlers.CountryEntry;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsActivity;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** The main screen, started without the service and without network. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per STOP broadcast heard; tests check its size to count stop requests.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Every controller start() built, so destroy() can end each screen even when a test fails
     * midway.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Registered in reset() for the STOP action only.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getAction());
        }
    };

    @Before
    public void reset() throws Exception {
        // Dropped first so that stopReceiver, below, registers with a fresh manager.
        forgetOtherTestsReceivers();
        // These statics survive between tests in the same JVM, so each is set back before a screen
        // is built.
        MainActivity.animationFinished = false;
        VpnConnectionManager.currentState = ConnectionState.DISCONNECTED;
        // A null prepare result means no consent is needed; the consent test overrides it.
        ShadowVpnService.setPrepareResult(null);
        // Clearing the singleton makes the next getInstance build a new database for this test's
        // application.
        RegionDatabaseManager.instance = null;
        LocalBroadcastManager.getInstance(app).registerReceiver(stopReceiver, new IntentFilter(VpnConnectionManager.ACTION_PREFIX + "STOP"));
    }

    /** LocalBroadcastManager's singleton outlives a test class: screens that other tests left alive must not hear these broadcasts. */
    public static void forgetOtherTestsReceivers() throws Exception {
        // Reflection clears the static mInstance field, so the next getInstance() builds a manager
        // without the receivers registered by earlier screens.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** LocalBroadcastManager outlives a test: its screens must not hear the next test's broadcasts; the start's update check ends here. */
    @After
    public void destroy() throws InterruptedException {
        UpdateChecks.finish();
        // Reset again so a state a test left CONNECTED does not leak into the next test class.
        VpnConnectionManager.currentState = ConnectionState.DISCONNECTED;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(stopReceiver);
        // Each started screen runs pause, stop and destroy in order, even after a failing test,
        // since @After still runs.
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * setup() creates and resumes the screen; the looper then advances two seconds of clock time,
     * so delayed work posted up to then, the animation included, has run.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        // The start animation runs 1.5 s.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return controller;
    }

    /**
     * Local broadcasts are queued on the main looper, so idling it lets the screen react before
     * the caller asserts.
     */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Throws ClassCastException if the view is not a TextView, or NullPointerException if the id
     * is not in the layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheScreenAndAsksForVpnConsent() {
        // A non-null prepare result means consent is needed, so the screen should launch this
        // intent for a result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        MainActivity activity = start(new Intent()).get();
        assertEquals("Disconnected", text(activity, R.id.connection_status));
        assertEquals("Connect", text(activity, R.id.connect_button));
        assertEquals("Choose a region", text(activity, R.id.region_button));
        assertEquals("Settings", text(activity, R.id.settings_button));
        // The two-second idle in start() let the animation finish and hide the progress view.
        assertTrue(MainActivity.animationFinished);
        assertEquals(View.GONE, activity.findViewById(R.id.start_progress).getVisibility());
        // Up to date: no version dialog; the consent screen is asked for, without connecting.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("consent", consent.intent.getAction());
        // Granting consent with RESULT_OK does not start the service by itself; connecting takes a
        // separate click.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void connectStartsTheServiceAndDisconnectSendsStop() {
        // Region uid 7 is stored before start; the connect intent must carry it as REGION_UID.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("selectedRegionUID", 7).commit();
        MainActivity activity = start(new Intent()).get();
        // Connect starts the service directly with a CONNECT action, and the status shows
        // Connecting… before any reply arrives.
        activity.findViewById(R.id.connect_button).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VirtualPrivateNetworkService.class.getName(), service.getComponent().getClassName());
        assertEquals(VpnConnectionManager.ACTION_PREFIX + "CONNECT", service.getAction());
        assertEquals(7, service.getIntExtra("REGION_UID", -1));
        assertEquals("Connecting…", text(activity, R.id.connection_status));

        // Only after the Connected broadcast does the button offer Disconnect.
        broadcast(new Intent("StateChange").putExtra("state", "Connected"));
        assertEquals("Disconnect", text(activity, R.id.connect_button));
        // Disconnect sends exactly one STOP broadcast and sets the shared currentState to
        // DISCONNECTED without any reply broadcast, and it starts no service.
        activity.findViewById(R.id.connect_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, sent.size());
        assertEquals(ConnectionState.DISCONNECTED, VpnConnectionManager.currentState);
        assertEquals("Connect", text(activity, R.id.connect_button));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceBroadcastsChangeTheScreen() {
        MainActivity activity = start(new Intent()).get();
        broadcast(new Intent("StateChange").putExtra("state", "Connecting"));
        assertEquals("Connecting…", text(activity, R.id.connection_status));
        broadcast(new Intent("StateChange").putExtra("state", "Connected"));
        assertEquals("Connected", text(activity, R.id.connection_status));
        // An IssueCaught with FATAL_ERROR_PROXY_FAILED drops the status to Disconnected and shows
        // a dialog whose message is main_error_proxy_failed.
        broadcast(new Intent("IssueCaught").putExtra("error", "FATAL_ERROR_PROXY_FAILED"));
        assertEquals("Disconnected", text(activity, R.id.connection_status));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.main_error_proxy_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void regionButtonOpensThePickerOrWarnsWhenConnected() {
        MainActivity activity = start(new Intent()).get();
        View region = activity.findViewById(R.id.region_button);
        // The click opens ServerPicker with REGION_REQUEST and disables the button; any result,
        // even RESULT_CANCELED, enables it again.
        region.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ServerPicker.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(MainActivity.REGION_REQUEST, picker.requestCode);
        assertFalse(region.isEnabled());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(region.isEnabled());

        // While connected, a click shows a warning instead of opening the picker; its negative
        // button changes nothing and enables the button again.
        broadcast(new Intent("StateChange").putExtra("state", "Connected"));
        region.performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(region.isEnabled());

        // The positive button both sends one STOP and opens the picker with REGION_REQUEST.
        region.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, sent.size());
        assertEquals(MainActivity.REGION_REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void pickedRegionBecomesTheSelectedOne() throws InterruptedException {
        MainActivity activity = start(new Intent()).get();
        // The region's names as UpdateRetriever stores them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printName-7", "en=Germany").commit();
        // The result data takes the form ServerPicker returns: a CountryEntry for DE with uid 7
        // under EXTRA_COUNTRY.
        Intent data = new Intent().putExtra(ServerAdapter.EXTRA_COUNTRY, new CountryEntry("DE", new HashMap<>(), 7, app));
        activity.findViewById(R.id.region_button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // Room queries the region's names on its own thread.
        for (int i = 0; i < 50 && !text(activity, R.id.region_button).equals("Germany"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Germany", text(activity, R.id.region_button));
        // The pick is stored as selectedRegionUID, and the next connect sends that uid.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("selectedRegionUID", -1));
        activity.findViewById(R.id.connect_button).performClick();
        assertEquals(7, shadowOf(app).getNextStartedService().getIntExtra("REGION_UID", -1));
    }

    @Test
    public void settingsButtonOpensSettings() {
        ActivityController<MainActivity> controller = start(new Intent());
        View settings = controller.get().findViewById(R.id.settings_button);
        // The click opens SettingsActivity and disables the button; pausing and resuming the
        // screen enables it again.
        settings.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(settings.isEnabled());
        controller.pause().resume();
        assertTrue(settings.isEnabled());
    }

    @Test
    public void languageChangeRecreatesAndUpdateNoticeShowsTheDialog() {
        ActivityController<MainActivity> controller = start(new Intent());
        MainActivity first = controller.get();
        // After recreate_activity the controller holds a new activity instance.
        broadcast(new Intent("recreate_activity"));
        assertNotSame(first, controller.get());

        // A second screen started with showUpdateDialog true shows a dialog at once, though no
        // update preferences are stored.
        start(new Intent().putExtra("showUpdateDialog", true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
