/*
 * Robolectric tests that drive the settings screen as a user would and check what it shows,
 * starts, stores and broadcasts. Each test calls launch() first, which sets the controller,
 * activity and fragment fields that every other helper reads. Helpers click preferences by key and
 * then idle the main looper so that posted work runs. Results are read back from Robolectric
 * shadows: queued started intents, the latest dialog, the snackbar's text view and local
 * broadcasts recorded by listen(). Sending a "StateChange" broadcast with state "Connected" puts
 * the screen into its running-VPN mode.
 */
package com.selralor.eclipsevpn.coreui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity;
import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;
import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

import app.dao.DynamicIp;
import app.dao.RegionDatabaseManager;
import app.dao.RegionDetails;
import app.ovpn.download.UpdateChecks;
import app.ovpn.download.UpdateRetriever;

import stubs.BootstrapServerStub;
import stubs.StubRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The settings screen's jobs, from the launched SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application context, used for local broadcasts, system services, the default shared
     * preferences and intents built outside the activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * These three fields are null until launch() runs, so pref(), click(), snackbarText() and
     * resume() throw NullPointerException if called before it.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    /**
     * Runs before each test, ahead of any launch() or listen() call, so the shared helper's reset
     * happens before this test registers its own receivers.
     */
    @org.junit.Before
    public void forgetOtherTestsReceivers() throws Exception {
        com.selralor.eclipsevpn.coreui.MainActivityTest.forgetOtherTestsReceivers();
    }

    private void launch() {
        // setup() drives the activity through create, start, resume and making it visible in one
        // call.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // Tasks posted to the main looper run only when it is idled, so the fragment lookup comes
        // after this call.
        idle();
        // Returns null if no fragment sits in R.id.settings, and throws ClassCastException if it
        // is of another type.
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * T is inferred from the assignment at the call site, so a wrong type fails there with
     * ClassCastException, and an unknown key returns null.
     */
    private <T extends Preference> T pref(String key) {
        return fragment.findPreference(key);
    }

    private void click(String key) {
        pref(key).performClick();
        // Lets dialogs, snackbars and results posted by the click handler appear before the caller
        // asserts on them.
        idle();
    }

    private String snackbarText() {
        // This is the material library's id for a snackbar's message view; when no snackbar is
        // attached, the lookup yields null and so does this method.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Records the local broadcasts of the given actions. */
    private List<String> listen(String... actions) {
        // LocalBroadcastManager.sendBroadcast delivers through a handler on the main looper, so
        // entries appear in this list only after the looper is idled.
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    private void vpnConnected() {
        // This broadcast only reaches the screen once idle() runs, because local broadcasts are
        // dispatched asynchronously.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("StateChange").putExtra("state", "Connected"));
        idle();
    }

    private void resume() {
        // Runs onPause and then onResume; the tests rely on this to re-enable preferences that
        // were disabled by a click, as the privacy entry shows in the pages test.
        controller.pause().resume();
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void opensWithVersionAndSocialLinks() {
        launch();
        Preference version = pref("version_preference");
        // The version entry is display only: it is disabled and its summary is the app version.
        assertFalse(version.isEnabled());
        assertEquals("1.0", version.getSummary());
        assertTrue(pref("upload_preference").isVisible());

        ShadowActivity shadow = shadowOf(activity);
        // These arrays are parallel, so index i pairs an icon with the URL it must open.
        int[] icons = {R.id.twitter, R.id.facebook, R.id.telegram, R.id.youtube};
        int[] urls = {R.string.twitter, R.string.facebook, R.string.telegram, R.string.youtube};
        // Each link's placeholder has its own colour.
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int icon : icons) {
            android.widget.ImageView view = activity.findViewById(icon);
            // The cast assumes each placeholder is a GradientDrawable; getColor() returns a
            // ColorStateList, whose default colour is collected.
            colours.add(((android.graphics.drawable.GradientDrawable) view.getDrawable()).getColor().getDefaultColor());
        }
        // The set reaches four entries only if all four colours differ; two icons sharing a colour
        // would leave three.
        assertEquals(icons.length, colours.size());
        for (int i = 0; i < icons.length; i++) {
            activity.findViewById(icons[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each click's intent is
            // checked in click order.
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(activity.getString(urls[i])), started.getData());
        }
    }

    /** Clicks "Check for updates" and waits for the real check (UpdateRetriever) to report. */
    private void checkForUpdates() throws Exception {
        Preference update = pref("update_preference");
        // No idle happens before the next checks, so the disabled "ongoing" state must be set
        // synchronously inside the click.
        update.performClick();
        assertEquals(activity.getString(R.string.update_check_ongoing), update.getTitle());
        assertFalse(update.isEnabled());
        assertTrue(fragment.awaitingResult);
        UpdateChecks.finish();
        // The preference is restored to its title and enabled whatever the result, as the three
        // cases in the next test rely on.
        assertTrue(update.isEnabled());
        assertEquals(activity.getString(R.string.update_check_title), update.getTitle());
        assertFalse(fragment.awaitingResult);
    }

    @Test
    public void updateCheckShowsEachResultAndRestoresThePreference() throws Exception {
        // Clearing the singleton makes getInstance build a new database, so only the two rows
        // inserted below are present.
        RegionDatabaseManager.instance = null;
        BootstrapServerStub bootstrap = new BootstrapServerStub(List.of(new StubRegion(3, "DE").name("en", "Germany")));
        int port = bootstrap.start();
        // The inserts run on a worker thread; get() blocks until they finish and rethrows any
        // failure wrapped in an ExecutionException.
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.submit(() -> {
            RegionDatabaseManager database = RegionDatabaseManager.getInstance(app);
            database.regionDetailsDao.insert(new RegionDetails(-1, "", 0, 0, "", false, ""));
            // The address points at the loopback port returned by bootstrap.start().
            database.dynamicIpDao.insert(new DynamicIp("127.0.0.1:" + port, Long.MAX_VALUE / 2, "Bootstrap", -1, null, -1));
            return null;
        }).get();
        io.shutdown();
        launch();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The active network is given a Wi-Fi transport so that the screen sees a working
        // connection when it checks.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);

        // The server answers: the update dialog.
        checkForUpdates();
        // A successful answer from the server shows a dialog, which is dismissed so that later
        // dialog lookups do not find it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // The server is gone: a failure snackbar.
        bootstrap.close();
        checkForUpdates();
        assertEquals(activity.getString(R.string.unable_to_connect_error_message), snackbarText());
        // A proxy failure (999) has its own text.
        UpdateRetriever.onUpdated.invoke(999);
        idle();
        assertEquals(activity.getString(R.string.proxy_unable_to_connect_error_title), snackbarText());

        // No network wins over the code.
        shadowOf(manager).setActiveNetworkInfo(null);
        checkForUpdates();
        assertEquals(activity.getString(R.string.internet_issue_error_message), snackbarText());
    }

    /**
     * A minimal main-frame GET request; only the URL differs between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void pagesOpenInTheWebViewFromTheBundledAssets() throws Exception {
        launch();
        // Each row holds the preference key, the expected SelectPageKey extra, the asset file stem
        // and the expected title.
        String[][] pages = {{"troubleshooting_preference", "TROUBLESHOOTING", "troubleshooting", "Troubleshooting"},
                {"privacy_preference", "PRIVACY", "privacy", "Privacy policy"}};
        for (String[] page : pages) {
            click(page[0]);
            // A clicked page entry stays disabled until the screen resumes, which is checked after
            // the loop.
            assertFalse(pref(page[0]).isEnabled());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(page[1], started.getStringExtra("SelectPageKey"));

            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
            WebView view = web.findViewById(R.id.htmlContentView);
            String url = shadowOf(view).getLastLoadedUrl();
            // The URL is the asset prefix plus the stem and "_en.html"; for example, privacy gives
            // .../assets/html/privacy_en.html on the appassets.androidplatform.net host used by
            // androidx.webkit's asset loader.
            assertEquals("https://appassets.androidplatform.net/assets/html/" + page[2] + "_en.html", url);
            assertEquals(page[3], web.getSupportActionBar().getTitle());
            // The page's WebViewClient is asked to serve the URL, and the body it returns must
            // contain the expected title tag.
            WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url));
            try (InputStream in = response.getData()) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(html, html.contains("<title>" + page[3] + "</title>"));
            }
        }
        // Resuming the screen enables the pages again; an unknown page key shows the not-found page.
        resume();
        assertTrue(pref("privacy_preference").isEnabled());
        // "FAQ" is not one of the known page keys, so the not-found page is loaded.
        WebViewActivity unknown = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("SelectPageKey", "FAQ")).setup().get();
        assertEquals("https://appassets.androidplatform.net/assets/html/notfound_en.html",
                shadowOf((WebView) unknown.findViewById(R.id.htmlContentView)).getLastLoadedUrl());

        // A WebView that can't be created gives the fallback dialog, whose OK closes the screen.
        ActivityController<WebViewActivity> broken = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("SelectPageKey", "PRIVACY"));
        // The factory is installed before setup() so that inflating any view whose name ends in
        // "WebView" throws; returning null lets the default inflation handle all other views.
        broken.get().getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                if (name.endsWith("WebView")) {
                    throw new IllegalStateException("no WebView provider");
                }
                return null;
            }
            // The older overload has no parent, so it delegates with null.
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        // The activity must catch the inflation failure during creation; the test expects a dialog
        // here, not a crash.
        broken.setup();
        Dialog fallback = ShadowDialog.getLatestDialog();
        assertTrue(fallback.isShowing());
        assertEquals(app.getString(R.string.unable_to_display_web_view_message),
                ((TextView) fallback.findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(broken.get().isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndReportOpensTheUploadScreen() {
        launch();
        click("about_preference");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView message = about.findViewById(android.R.id.message);
        // The message joins the app name and the version with ", version ".
        assertEquals("EclipseVPN, version 1.0", message.getText().toString());

        click("upload_preference");
        // Like the page entries, the report entry disables itself once clicked.
        assertFalse(pref("upload_preference").isEnabled());
        assertEquals(UploadErrorLogsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchItemsOpenTheirConfigureScreensAndTurnOnWithTheirResult() {
        launch();
        // Each row pairs a switch key with the key of its configure entry; the three arrays below
        // share the same index.
        String[][] items = {{"proxy_switch_activated", "proxy_preference"},
                {"split_tunnel_activated", "split_tunnel_preference"}};
        Class<?>[] targets = {ProxySettingsActivity.class, SplitTunnelActivity.class};
        int[] summaries = {R.string.proxy_summary_on, R.string.split_tunnel_summary_on};
        int[] messages = {R.string.proxy_turned_on, R.string.split_tunnel_turned_on};
        for (int i = 0; i < items.length; i++) {
            SwitchPreference toggle = pref(items[i][0]);
            Preference configure = pref(items[i][1]);
            assertFalse(configure.isVisible());
            click(items[i][0]);
            // The click alone does not turn the switch on: the switch stays off and disabled until
            // the configure screen started for a result returns.
            assertFalse(toggle.isChecked());
            ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(targets[i].getName(), launched.intent.getComponent().getClassName());
            assertFalse(toggle.isEnabled());

            // The configure screen's OK turns the switch on, shows its entry and updates its summary.
            shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, new Intent());
            idle();
            assertTrue(toggle.isChecked());
            assertTrue(configure.isVisible());
            assertEquals(activity.getString(summaries[i]), configure.getSummary());
            assertEquals(activity.getString(messages[i]), snackbarText());

            resume();
            click(items[i][1]);
            assertEquals(targets[i].getName(),
                    shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
            // Turning it off while the VPN is idle applies at once.
            resume();
            click(items[i][0]);
            assertFalse(toggle.isChecked());
            assertFalse(configure.isVisible());
        }
        // A cancelled configure screen leaves the switch off.
        click("proxy_switch_activated");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(((SwitchPreference) pref("proxy_switch_activated")).isChecked());
    }

    @Test
    public void changesWhileTheVpnRunsAskToStopItFirst() {
        launch();
        // Each entry is one stop request, so the list size counts how many times the screen asked
        // the VPN service to stop.
        List<String> stops = listen("com.example.android.VirtualPrivateNetworkService.STOP");
        click("proxy_switch_activated");
        // The proxy is switched on first, so that turning it off later goes through the
        // running-VPN path.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        resume();
        vpnConnected();

        // Kill switch: held back until OK stops the VPN.
        SwitchPreference killSwitch = pref("kill_switch_activated");
        // While connected, the kill switch stays unchecked until the dialog's OK sends a stop;
        // after that it is checked and saved to the default shared preferences.
        click("kill_switch_activated");
        assertFalse(killSwitch.isChecked());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stops.size());
        assertTrue(killSwitch.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("kill_switch_activated", false));
        assertEquals(activity.getString(R.string.kill_switch_changed), snackbarText());

        // An item's Cancel flips the switch back; its OK stops the VPN and opens the configure screen.
        SwitchPreference split = pref("split_tunnel_activated");
        // The switch shows as checked while the dialog is open; Cancel reverts it without sending
        // a stop.
        click("split_tunnel_activated");
        assertTrue(split.isChecked());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(split.isChecked());
        assertEquals(1, stops.size());
        click("split_tunnel_activated");
        // OK sends the second stop but leaves the switch off, because only the configure screen's
        // result turns it on.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, stops.size());
        assertFalse(split.isChecked());
        assertEquals(SplitTunnelActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Turning an item off: OK stops the VPN and hides its configure entry.
        resume();
        // The proxy switch is still on from the start of the test, so this click turns it off and
        // needs a third stop.
        click("proxy_switch_activated");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, stops.size());
        assertFalse(((SwitchPreference) pref("proxy_switch_activated")).isChecked());
        assertFalse(pref("proxy_preference").isVisible());
        assertEquals(activity.getString(R.string.proxy_summary_off), snackbarText());
    }

    @Test
    public void languageChoiceIsSavedAndTheScreensShowInIt() {
        launch();
        // Counts the "recreate_activity" broadcasts sent when a language is applied.
        List<String> recreations = listen("recreate_activity");
        click("override_locale");
        Dialog first = ShadowDialog.getLatestDialog();
        RadioGroup group = first.findViewById(R.id.radio_group);
        // With no override saved, the default-language option is the one checked.
        assertEquals(R.string.language_default, group.getCheckedRadioButtonId());
        // The dialog opens again once dismissed.
        first.dismiss();
        idle();
        click("override_locale");
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        group = second.findViewById(R.id.radio_group);
        // The option at index 1 is chosen; the saved value "en" is what the assertions below
        // expect for it.
        group.getChildAt(1).performClick();
        second.findViewById(R.id.button).performClick();
        idle();
        assertFalse(second.isShowing());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("override_locale", null));
        assertEquals(1, recreations.size());
        assertTrue(activity.isFinishing());
        // The screen finishes and starts itself again with the "languageChanged" action.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("languageChanged", restart.getAction());

        // A new instance built from that intent must use the "en" locale and must still contain
        // its settings fragment.
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals("en", restarted.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        assertNotNull(restarted.getSupportFragmentManager().findFragmentById(R.id.settings));
    }
}
