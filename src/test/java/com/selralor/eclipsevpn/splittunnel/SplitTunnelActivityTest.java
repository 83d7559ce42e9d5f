/*
 * Robolectric tests for the split-tunnel screen. Before each test, three fake packages are
 * installed in the shadowed package manager. Each test then launches the activity and polls until
 * the app list has loaded. It drives list rows, menu items and dialog buttons, then checks the
 * default shared preferences, the finishing state, the result and the broadcasts the activity
 * sends. Every helper that triggers posted work idles the main looper, so asserts see its effects.
 * VpnConnectionManager.currentState is a static that one test changes and restores.
 */
package com.selralor.eclipsevpn.splittunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import apps.AppListAdapter;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.VpnConnectionManager;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplitTunnelActivityTest {
    /**
     * Package names of the fake apps; PROXY is the one stored as the excluded proxy package in the
     * first test.
     */
    private static final String MAIL = "com.example.mail";
    private static final String MAPS = "com.example.maps";
    private static final String PROXY = "com.example.proxy";

    /**
     * Default preferences of the test application, the store the activity reads and writes under
     * keys such as "splitTunnelApps".
     */
    private SharedPreferences prefs;

    @Before
    public void installApps() {
        // Installs in the order Maps, Mail, Proxy, yet the tests expect Mail before Maps, so the
        // list order asserted is by label, not install order.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        install(MAPS, "Maps");
        install(MAIL, "Mail");
        install(PROXY, "Proxy");
    }

    /** The list leaves out this app and the proxy's app, starts from the saved set, and saves the toggles. */
    @Test
    public void togglesAreSavedWhenTheVpnIsOff() {
        // With the proxy switch on and PROXY as the excluded package, only two rows remain: Mail
        // at 0 unchecked and Maps at 1 checked from the saved set.
        prefs.edit().putStringSet("splitTunnelApps", Collections.singleton(MAPS))
                .putBoolean("proxy_switch_activated", true).putString("excludedProxyPackage", PROXY).apply();
        SplitTunnelActivity activity = launch();
        assertEquals(List.of("Mail", "Maps"), labels(activity));
        assertFalse(row(activity, 0).checkBox.isChecked());
        assertTrue(row(activity, 1).checkBox.isChecked());

        // Each click flips a row, so Mail becomes checked and Maps unchecked, and the saved set
        // below is {MAIL}.
        row(activity, 0).itemView.performClick();
        row(activity, 1).itemView.performClick();
        activity.onOptionsItemSelected(activity.saveMenuItem);
        // Even with the VPN off, saving goes through a dialog whose positive button confirms.
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Collections.singleton(MAIL), prefs.getStringSet("splitTunnelApps", null));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("SplitTunnelActivity", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    /** An empty choice is not saved: a snackbar says so and the screen stays. */
    @Test
    public void emptyChoiceGivesSnackbar() {
        SplitTunnelActivity activity = launch();
        // Nothing is checked because no set was saved, and idle lets the snackbar appear before
        // the view tree is searched.
        activity.onOptionsItemSelected(activity.saveMenuItem);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        // The snackbar text is found by walking the whole decor view, as no view id is known for
        // it.
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.split_tunnel_nothing_to_save)));
        assertFalse(activity.isFinishing());
        assertFalse(prefs.contains("splitTunnelApps"));
    }

    /** The search keeps the labels holding the query; with none, the empty view replaces the list. */
    @Test
    public void searchFiltersByLabel() {
        SplitTunnelActivity activity = launch();
        SearchView searchView = (SearchView) activity.searchMenuItem.getActionView();
        // "MAP" keeps "Maps", so matching ignores case; "xyz" matches nothing; the empty query
        // brings back all three, Proxy included, because this test leaves the proxy switch off.
        searchView.setQuery("MAP", false);
        assertEquals(List.of("Maps"), labels(activity));
        searchView.setQuery("xyz", false);
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
        searchView.setQuery("", false);
        assertEquals(List.of("Mail", "Maps", "Proxy"), labels(activity));
        assertEquals(View.GONE, activity.emptyView.getVisibility());
    }

    /**
     * While the VPN runs, saving asks first: Cancel keeps everything; after "don't show again" the
     * warning is skipped, and OK stops the VPN, then saves.
     */
    @Test
    public void runningVpnIsStoppedBeforeSaving() {
        // Records the action of every stop broadcast so the test can count them.
        List<String> stops = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops.add(intent.getAction());
            }
        }, new IntentFilter("com.example.android.VirtualPrivateNetworkService.STOP"));
        SplitTunnelActivity activity = launch();
        // A local "StateChange" broadcast with state "Connected" marks the VPN as running; idle is
        // needed because the local broadcast reaches the activity through the main looper.
        broadcasts.sendBroadcast(new Intent("StateChange").putExtra("state", "Connected"));
        idle();
        // Checks Mail so that there is a non-empty choice to save.
        row(activity, 0).itemView.performClick();

        activity.onOptionsItemSelected(activity.saveMenuItem);
        // The first dialog is the warning; its neutral button stores show_again_split_tunnel as
        // false and leads on to the switch-message dialog.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("show_again_split_tunnel", true));
        assertEquals(activity.getString(R.string.split_tunnel_switch_message), message());
        // Cancel on the switch message sends no stop broadcast and keeps the screen open.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(stops.isEmpty());

        // With the warning turned off, saving goes straight to the switch-message dialog.
        activity.onOptionsItemSelected(activity.saveMenuItem);
        assertEquals(activity.getString(R.string.split_tunnel_switch_message), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stops.size());
        assertEquals(Collections.singleton(MAIL), prefs.getStringSet("splitTunnelApps", null));
        assertTrue(activity.isFinishing());
    }

    /** A screen opened while the VPN runs starts from the state the main screen holds: saving asks to stop it first. */
    @Test
    public void screenOpenedWhileConnectedAsksToStopBeforeSaving() {
        // The static state is read when the screen launches; the finally block restores
        // DISCONNECTED so that later tests start with the VPN off.
        VpnConnectionManager.currentState = ConnectionState.CONNECTED;
        try {
            SplitTunnelActivity activity = launch();
            row(activity, 0).itemView.performClick();
            activity.onOptionsItemSelected(activity.saveMenuItem);
            // Confirming the first dialog only leads to the switch message, so nothing is saved
            // yet.
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals(activity.getString(R.string.split_tunnel_switch_message), message());
            assertFalse(prefs.contains("splitTunnelApps"));
        } finally {
            VpnConnectionManager.currentState = ConnectionState.DISCONNECTED;
        }
    }

    /** A menu made after the list has loaded starts enabled. */
    @Test
    public void menuMadeAfterTheLoadStartsEnabled() {
        SplitTunnelActivity activity = launch();
        // Rebuilds the menu after the load has finished; idle runs the rebuild.
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(activity.saveMenuItem.isEnabled());
        assertTrue(activity.searchMenuItem.isEnabled());
        assertTrue(activity.helpMenuItem.isEnabled());
    }

    /** Help shows the description; the help item is off until OK. */
    @Test
    public void helpDialogDisablesHelpUntilOk() {
        SplitTunnelActivity activity = launch();
        // The negative button of the help dialog is the OK that re-enables the help item.
        activity.onOptionsItemSelected(activity.helpMenuItem);
        assertEquals(activity.getString(R.string.split_tunnel_help_description), message());
        assertFalse(activity.helpMenuItem.isEnabled());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.helpMenuItem.isEnabled());
    }

    /**
     * Adds a package whose non-localized label is the text the list shows and filters on.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the screen and waits for the loader thread to fill the list and for the menu. */
    private static SplitTunnelActivity launch() {
        // The activity fills the list from a loader thread, so setup alone does not return a
        // loaded screen.
        SplitTunnelActivity activity = Robolectric.buildActivity(SplitTunnelActivity.class).setup().get();
        // Polls for up to 10 s, sleeping 10 ms and idling the main looper on each pass. It stops
        // once the loading bar is gone and the save item exists. On timeout it returns anyway, and
        // the test's asserts fail.
        long end = System.currentTimeMillis() + 10_000;
        while ((activity.loadingBar.getVisibility() != View.GONE || activity.saveMenuItem == null)
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
            idle();
        }
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the adapter's current items, so the result reflects any active search filter, not what
     * is drawn.
     */
    private static List<String> labels(SplitTunnelActivity activity) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < activity.adapter.items.size(); i++) {
            labels.add(activity.adapter.items.get(i).label);
        }
        return labels;
    }

    private static AppListAdapter.AppViewHolder row(SplitTunnelActivity activity, int position) {
        // Measuring and laying out at 480×800 makes the RecyclerView bind its rows; without it,
        // findViewHolderForAdapterPosition finds no holder.
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 480, 800);
        return (AppListAdapter.AppViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(position);
    }

    /**
     * The latest dialog must be an AppCompat AlertDialog; idle runs the work the button handler
     * posts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return text.getText().toString();
    }

    /**
     * A depth-first walk over the view tree for a TextView whose text equals the given string
     * exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
