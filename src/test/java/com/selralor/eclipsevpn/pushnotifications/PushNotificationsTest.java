/*
 * Feeds Firebase messages to the push service under Robolectric and checks the rows it stores, the
 * alarm it schedules and the notifications it posts. Each test starts from a new region database
 * holding region uid 5, and preferences naming the dynamic-IP topic, turning on IP refresh and
 * setting a 10-minute scatter. receive builds a RemoteMessage from key-value pairs and runs
 * onMessageReceived on one worker thread, which also serves every database read. A config on the
 * subscribed topic becomes Bootstrap, file-server and per-protocol server rows plus a CHANGE_IP
 * alarm, other topics or a region without a uid store nothing, and notification messages post with
 * a tap intent chosen by their extras.
 */
package com.selralor.eclipsevpn.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import app.dao.DynamicIp;
import app.dao.RegionDatabaseManager;
import app.dao.RegionDetails;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private Application app;
    private PushNotifications service;
    // Firebase delivers messages off the main thread, and Room refuses the main thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Seconds since the epoch, the unit of the config's expiry fields and of the alarm check.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton and deleting the file gives each test a new database; the manager
        // would otherwise keep rows from an earlier test.
        RegionDatabaseManager.instance = null;
        app.deleteDatabase("region_details.db");
        // commit() writes synchronously, so the values are in place before the service reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("SavedDynamicIpTopicName", "dyn").putBoolean("refreshIp", true)
                .putInt("minutesScatterOnPushNotification", 10).commit();
        // get() blocks until the region row exists, so the service finds region 5 when the config
        // arrives.
        worker.submit(() -> RegionDatabaseManager.getInstance(app).regionDetailsDao
                .insert(new RegionDetails(5, "de", 0, 0, "", true, ""))).get();
        // Only created: messages reach it by calling onMessageReceived directly.
        service = Robolectric.buildService(PushNotifications.class).create().get();
    }

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    /**
     * from carries the topic path; keyValues alternate key and value.
     */
    private void receive(String from, String... keyValues) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        // get() rethrows any exception from the handler wrapped in an ExecutionException, failing
        // the test.
        worker.submit(() -> service.onMessageReceived(new RemoteMessage(bundle))).get();
    }

    private List<DynamicIp> rows(String type) throws Exception {
        return worker.submit(() -> RegionDatabaseManager.getInstance(app).dynamicIpDao.getByIpType(type)).get();
    }

    /**
     * A version-3 config with one bootstrap address and the given region; both expiry fields are
     * one day (86400 s) ahead of now.
     */
    private String config(String region) {
        return "{\"version\":\"3\",\"bInfo\":[\"127.0.0.2\"],\"exDate\":\"" + (now + 86400)
                + "\",\"ovpnExDate\":\"" + (now + 86400) + "\",\"rInfo\":[" + region + "]}";
    }

    @Test
    public void configPushStoresRowsAndSchedulesRefresh() throws Exception {
        RegionDatabaseManager manager = RegionDatabaseManager.getInstance(app);
        receive("/topics/dyn", "topicData", config(
                "{\"uid\":5,\"configIp\":\"127.0.0.3\",\"udp\":{\"ip\":\"127.0.0.4\",\"port\":\"1194\"},"
                        + "\"tcp\":{\"ip\":\"127.0.0.5\",\"port\":\"443\"}}"));

        // The bootstrap row belongs to no region, marked -1.
        assertEquals("127.0.0.2", rows("Bootstrap").get(0).ipAddress);
        assertEquals(-1, rows("Bootstrap").get(0).regionId);
        assertEquals("127.0.0.3", rows("Ovpn_File_Server").get(0).ipAddress);
        // One server row per protocol object, each with the region's uid and its own port: 1194
        // for udp, 443 for tcp.
        List<DynamicIp> servers = rows("Ovpn_Server");
        assertEquals(2, servers.size());
        for (DynamicIp server : servers) {
            assertEquals(server.protocol.equals("udp") ? 1194 : 443, server.port);
            assertEquals(5, server.regionId);
        }
        // Storing the rows leaves the database manager singleton in place.
        assertSame(manager, RegionDatabaseManager.getInstance(app));

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // A 10-minute scatter puts the alarm within 600 s of now; the extra second covers the
        // truncation to whole seconds.
        long at = alarm.getTriggerAtMs() / 1000;
        assertTrue(at >= now && at <= now + 601);
        assertEquals("com.example.android.VirtualPrivateNetworkService.CHANGE_IP",
                shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void otherTopicOrRegionWithoutUidStoresNothing() throws Exception {
        // A valid config on an unsubscribed topic is ignored: no rows and no alarm.
        receive("/topics/other", "topicData", config("{\"uid\":5,\"configIp\":\"127.0.0.3\"}"));
        assertTrue(rows("Bootstrap").isEmpty());
        assertTrue(rows("Ovpn_File_Server").isEmpty());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        // On the right topic, a region without a uid stores nothing, not even the bootstrap row.
        receive("/topics/dyn", "topicData", config("{\"configIp\":\"127.0.0.3\"}"));
        assertTrue(rows("Bootstrap").isEmpty());
        assertTrue(rows("Ovpn_File_Server").isEmpty());
    }

    @Test
    public void notificationPushPostsWithItsTapAction() throws Exception {
        // The stored id the first post uses.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pushNotificationId", 6753).commit();
        // These keys make RemoteMessage carry a notification with this title and body.
        String[] note = {"gcm.n.e", "1", "gcm.n.title", "Title", "gcm.n.body", "Body"};
        // Three posts in turn: extended text, a url, and plain, each under the next id.
        receive("/topics/news", concat(note, "extendedMessage", "Long text", "extendedMessageTitle", "Long title"));
        receive("/topics/news", concat(note, "url", "http://127.0.0.1/news"));
        receive("/topics/news", note);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification extended = shadowOf(manager).getNotification(6753);
        // Posted on channel 88823, auto-cancelled when tapped.
        assertEquals("88823", extended.getChannelId());
        assertEquals("Title", extended.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", extended.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((extended.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // An extended message opens ExtendedMessageActivity with both extended fields as extras.
        Intent tap = shadowOf(extended.contentIntent).getSavedIntent();
        assertEquals(ExtendedMessageActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Long text", tap.getStringExtra("extendedMessage"));
        assertEquals("Long title", tap.getStringExtra("extendedMessageTitle"));

        // A url opens as an ACTION_VIEW intent on that address.
        tap = shadowOf(shadowOf(manager).getNotification(6754).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://127.0.0.1/news", tap.getDataString());

        // The plain message opens the main activity; the test expects it under 6750, with 6751
        // left stored as the next id.
        tap = shadowOf(shadowOf(manager).getNotification(6750).contentIntent).getSavedIntent();
        assertEquals("com.selralor.eclipsevpn.coreui.MainActivity", tap.getComponent().getClassName());
        assertEquals(6751, PreferenceManager.getDefaultSharedPreferences(app).getInt("pushNotificationId", 0));
    }

    /**
     * Appends b to a copy of a, so a stays unchanged for reuse across the three posts.
     */
    private static String[] concat(String[] a, String... b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
