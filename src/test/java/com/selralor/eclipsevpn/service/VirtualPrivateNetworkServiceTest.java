/*
 * Starts VirtualPrivateNetworkService through intents and local broadcasts, then waits, pumping
 * the main looper, on its connectionStatus, its StateChange and IssueCaught broadcasts, alarms and
 * notifications. setUp opens a loopback TCP server that accepts connections and a UDP server that
 * echoes datagrams, and stores the certificate name, a udp-then-tcp order and the selected region.
 * seed writes the region's endpoints and keys, with unseeded and obfsPort choosing which rows
 * exist and where obfs points. RecordingBuilder makes each established interface a temp file and
 * records the apps it leaves out. tearDown destroys the service, unregisters the receiver and
 * clears the ConnectionController singleton's tunnel and session.
 */
package com.selralor.eclipsevpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.dao.CacheEntry;
import app.dao.ConfigServer;
import app.dao.DynamicIp;
import app.dao.KeyGroup;
import app.dao.RegionDatabaseManager;
import app.dao.RegionDetails;
import app.dao.RegionDisplayName;
import app.jalteno.PaddedCipherSession;
import app.ovpn.download.UpdateChecks;
import app.proxy.user.ProxyStore;
import app.vpn.control.ConnectionController;
import app.vpn.control.TunnelSession;

import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState;

import java.net.DatagramPacket;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.BootstrapServerStub;
import stubs.ConfigServerStub;
import stubs.StubRegion;
import stubs.proxy.BridgeServer;
import stubs.proxy.UpstreamProxyServer;

/**
 * The service driven by its intents and broadcasts, with the engine stand-in connecting to
 * servers on loopback and the region's endpoints and keys seeded in the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VirtualPrivateNetworkServiceTest.RecordingBuilder.class)
public class VirtualPrivateNetworkServiceTest {
    /**
     * Actions the service takes by intent and by local broadcast, and those of the alarms it
     * schedules, all begin with this.
     */
    private static final String PREFIX = "com.example.android.VirtualPrivateNetworkService.";
    /**
     * Region uid of every seeded row, also sent as REGION_UID with each start.
     */
    private static final int REGION = 7;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * states keeps each StateChange state in arrival order and errors each IssueCaught error, read
     * by the waitFor checks.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private ServerSocket tcpServer;
    private DatagramSocket udpServer;
    /** The obfs endpoint's port; null: nothing listens there. */
    private Integer obfsPort;
    /** The rows the next seed() leaves out: "obfs", "udp", "tcp" or "keys". */
    private Set<String> unseeded = Set.of();
    /**
     * Servers a test starts on top of the two loopback ones, closed in tearDown.
     */
    private final List<AutoCloseable> standIns = new ArrayList<>();
    /**
     * Built by the first start() and reused, so later actions reach the same service instance.
     */
    private ServiceController<VirtualPrivateNetworkService> controller;
    private VirtualPrivateNetworkService service;
    /**
     * Any action other than StateChange counts as an error; the filter admits only IssueCaught
     * besides it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("StateChange".equals(intent.getAction())) states.add(intent.getStringExtra("state"));
            else errors.add(intent.getStringExtra("error"));
        }
    };

    /** Builds the VPN interfaces on a file and records the apps each one leaves out. */
    @Implements(VpnService.Builder.class)
    public static class RecordingBuilder {
        /**
         * Static so tests can read it; one entry per established interface, in order, so its size
         * counts the interfaces built.
         */
        static final List<Set<String>> built = new CopyOnWriteArrayList<>();
        /**
         * Per builder: each new builder starts with an empty set.
         */
        private final Set<String> disallowed = new HashSet<>();
        @RealObject
        private VpnService.Builder real;

        /**
         * Records the package instead of calling the platform, and returns the real builder so
         * chained calls keep working.
         */
        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            disallowed.add(packageName);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Stores this builder's own set, then returns a read-write descriptor on a new temp
            // file in place of a tun device.
            built.add(disallowed);
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new database per test; the manager singleton would otherwise keep the previous one.
        RegionDatabaseManager.instance = null;
        // built is static and must be emptied before each test.
        RecordingBuilder.built.clear();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port; the accept loop keeps taking connections until close() ends it
        // with an exception.
        tcpServer = new ServerSocket(0, 5, loopback);
        new Thread(() -> {
            try {
                while (true) tcpServer.accept();
            } catch (Exception ignored) {
            }
        }).start();
        // Echoes each datagram to its sender; the seeded udp port is this socket unless a test
        // passes null.
        udpServer = new DatagramSocket(0, loopback);
        new Thread(() -> {
            try {
                byte[] buffer = new byte[1500];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udpServer.receive(packet);
                    udpServer.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        }).start();
        // savedCertificate matches the KeyGroup name that seed() inserts; connectionOrder tries
        // udp before tcp.
        prefs.edit().putString("savedCertificate", "keys").putString("connectionOrder", "udp,tcp")
                .putInt("selectedRegionUID", REGION).commit();
        // Registered before any start, so the first Connecting state is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter("StateChange", "IssueCaught"));
    }

    @After
    public void tearDown() throws Exception {
        // Brings any update check the service started to its end before the rest is torn down.
        UpdateChecks.finish();
        // The broadcast manager outlives the test: the service and the receiver leave it.
        if (controller != null) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The singleton's tunnel is stopped and its tunnel and session cleared, so the next test
        // starts with none.
        ConnectionController c = ConnectionController.INSTANCE;
        if (c.getTunnel() != null) c.getTunnel().stop();
        c.setTunnel(null);
        c.setSession(null);
        tcpServer.close();
        udpServer.close();
        // Closes the bootstrap, file and proxy servers the test registered.
        for (AutoCloseable standIn : standIns) standIn.close();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        return filter;
    }

    /** Seeds the region with its UDP and TCP endpoints (null port: nothing listens there). */
    private void seed(Integer udpPort, Integer tcpPort, DynamicIp... dynamicIps) throws Exception {
        // Binding and at once closing gives a loopback port with nothing behind it, used for each
        // endpoint passed as null and for obfs when obfsPort is null.
        int closed;
        try (DatagramSocket gone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closed = gone.getLocalPort();
        }
        int udp = udpPort == null ? closed : udpPort;
        int tcp = tcpPort == null ? closed : tcpPort;
        RegionDatabaseManager db = RegionDatabaseManager.getInstance(app);
        // Room refuses the main thread, so the writes run on their own thread and join waits for
        // all of them.
        Thread writer = new Thread(() -> {
            db.regionDetailsDao.insert(new RegionDetails(REGION, "de", 0, 0, "", true, ""));
            db.regionDisplayNameDao.insert(new RegionDisplayName(REGION, "en", "Germany"));
            Map<String, Integer> ports = Map.of("obfs", obfsPort == null ? closed : obfsPort, "udp", udp, "tcp", tcp);
            for (String protocol : List.of("obfs", "udp", "tcp")) {
                // Protocols named in unseeded get no row; the others share the region, the
                // loopback host and minimal profile text.
                if (!unseeded.contains(protocol)) {
                    db.endpointDetailsDao.insert(new CacheEntry(REGION, protocol, "127.0.0.1", ports.get(protocol), "client\n"));
                }
            }
            KeyGroup keys = new KeyGroup("keys");
            keys.caCert = "<ca>\n</ca>\n";
            keys.publicCert = "<cert>\n</cert>\n";
            keys.privateKey = "<key>\n</key>\n";
            keys.tlsKey = "<tls-auth>\n</tls-auth>\n";
            // Leaving out the keys lets a test see what the service does when none are stored.
            if (!unseeded.contains("keys")) db.keyGroupDao.insert(keys);
            // Dynamic IP rows passed by the test are added last.
            for (DynamicIp ip : dynamicIps) db.dynamicIpDao.insert(ip);
        });
        writer.start();
        writer.join();
    }

    /** Starts the bootstrap stand-in (closed after the test) and points the app's "Bootstrap" row at it. */
    private void pointAtBootstrap(BootstrapServerStub bootstrap) throws Exception {
        // Registered before starting, so tearDown closes it even if start fails.
        standIns.add(bootstrap);
        int port = bootstrap.start();
        Thread writer = new Thread(() -> {
            RegionDatabaseManager db = RegionDatabaseManager.getInstance(app);
            // Region -1 gets its own row, and the Bootstrap address row is tied to it.
            db.regionDetailsDao.insert(new RegionDetails(-1, "", 0, 0, "", false, ""));
            // An expiry of half of Long.MAX_VALUE lies far ahead, so the row stays current.
            db.dynamicIpDao.insert(new DynamicIp("127.0.0.1:" + port, Long.MAX_VALUE / 2, "Bootstrap", -1, null, -1));
        });
        writer.start();
        writer.join();
    }

    /** The region's file server holds this one field; the bootstrap stand-in names its certificate. */
    private void fileServerHolds(String field, String text) throws Exception {
        // The bootstrap server lists the region, which the service needs before using the file
        // server.
        pointAtBootstrap(new BootstrapServerStub(List.of(new StubRegion(REGION, "de"))));
        // The file server answers with the one field given.
        ConfigServerStub files = new ConfigServerStub(Map.of(field, text));
        standIns.add(files);
        int port = files.start();
        // The region's config-server row points at the file server's port.
        Thread writer = new Thread(() -> RegionDatabaseManager.getInstance(app).configServerDao
                .insert(new ConfigServer(REGION, "127.0.0.1:" + port)));
        writer.start();
        writer.join();
    }

    /**
     * The first call builds and creates the service with this intent; each call then delivers the
     * intent through onStartCommand with flags 0 and start id 1.
     */
    private void start(String action) {
        Intent intent = new Intent(app, VirtualPrivateNetworkService.class).setAction(action)
                .putExtra("REGION_UID", REGION);
        if (controller == null) {
            controller = Robolectric.buildService(VirtualPrivateNetworkService.class, intent).create();
            service = controller.get();
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Broadcast actions are the prefix plus the short name, sent through the local broadcast
     * manager.
     */
    private void send(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + action));
    }

    /**
     * Polls every 20 ms, idling the main looper each time so posted work runs, and fails after 20
     * seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Both endpoints answer, and with udp first in the order the connection goes over UDP.
     */
    private void connectOverUdp() throws Exception {
        seed(udpServer.getLocalPort(), tcpServer.getLocalPort());
        start(PREFIX + "CONNECT");
        waitFor(() -> service.connectionStatus == ConnectionState.CONNECTED);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification posted(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void alwaysOnStartFallsFromSilentUdpToTcpAndGoesForeground() throws Exception {
        // The UDP endpoint points at a closed port, so the connection has to fall back to TCP.
        seed(null, tcpServer.getLocalPort());
        // VpnService's class name is the action the system uses to start a VPN service itself, as
        // an always-on start does.
        start(VpnService.class.getName());
        waitFor(() -> service.connectionStatus == ConnectionState.CONNECTED);

        assertEquals(TunnelSession.Mode.TCP, ConnectionController.INSTANCE.getTunnel().getMode());
        assertTrue(states.contains("Connecting"));
        waitFor(() -> states.contains("Connected"));
        // The foreground notification uses id 1642, with the region's seeded display name as text.
        assertEquals(1642, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Germany", shadowOf(notification).getContentText().toString());
        assertEquals("Connected", shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void noAnsweringEndpointReportsTheErrorAndStops() throws Exception {
        // Neither endpoint listens and obfs points at a closed port too, so each attempt fails.
        seed(null, null);
        start(PREFIX + "CONNECT");
        waitFor(() -> !errors.isEmpty());

        // The first error reported is the default fatal one; the service stops itself and leaves
        // no tunnel.
        assertEquals("FATAL_ERROR_DEFAULT", errors.get(0));
        assertEquals(ConnectionState.DISCONNECTED, service.connectionStatus);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(ConnectionController.INSTANCE.getTunnel());
    }

    @Test
    public void stopBroadcastDisconnects() throws Exception {
        connectOverUdp();
        // STOP clears status and tunnel, stops the service, and redraws notification 12 as
        // Disconnected.
        send("STOP");
        waitFor(() -> states.contains("Disconnected"));

        assertEquals(ConnectionState.DISCONNECTED, service.connectionStatus);
        assertNull(ConnectionController.INSTANCE.getTunnel());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Disconnected", shadowOf(posted(12)).getContentTitle().toString());
    }

    @Test
    public void pauseResumeAndRepair() throws Exception {
        connectOverUdp();

        // PAUSE moves the status to PAUSED and RESUME back to CONNECTED.
        send("PAUSE");
        waitFor(() -> service.connectionStatus == ConnectionState.PAUSED);
        send("RESUME");
        waitFor(() -> service.connectionStatus == ConnectionState.CONNECTED);
        // The repair makes the engine check its server again: Connecting, then Connected.
        repair();
        // repair() cleared states first, so exactly these two remain.
        assertEquals(List.of("Connecting", "Connected"), states);
    }

    @Test
    public void dynamicIpSchedulesTheRefreshWhoseChangeIpSwapsTheTunnel() throws Exception {
        // Three hours from now, in seconds as the dynamic IP row stores it.
        long expires = System.currentTimeMillis() / 1000 + 3 * 3600;
        // Both cached endpoints are closed and only the dynamic row points at the echo server, so
        // connecting shows the dynamic address is used.
        seed(null, null, new DynamicIp("127.0.0.1", expires, "Ovpn_Server", REGION, "udp", udpServer.getLocalPort()));
        start(PREFIX + "CONNECT");
        waitFor(() -> service.connectionStatus == ConnectionState.CONNECTED);
        TunnelSession old = ConnectionController.INSTANCE.getTunnel();

        // The refresh falls in the two hours before the address expires.
        ShadowAlarmManager.ScheduledAlarm refresh = null;
        // The refresh is the alarm with no repeat interval; the update alarm repeats.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.interval == 0) refresh = alarm;
        }
        // Alarm times are in milliseconds and the expiry in seconds, hence the factor; the window
        // is the 7200 s before expiry.
        assertTrue(refresh.triggerAtTime >= (expires - 7200) * 1000 && refresh.triggerAtTime <= expires * 1000);
        Intent changeIp = shadowOf(refresh.operation).getSavedIntent();
        assertEquals(PREFIX + "CHANGE_IP", changeIp.getAction());

        // Delivering the alarm's own intent as a start performs the swap.
        start(changeIp.getAction());
        // The swap is done once a new tunnel is in place and no session remains.
        waitFor(() -> ConnectionController.INSTANCE.getTunnel() != old
                && ConnectionController.INSTANCE.getSession() == null);

        assertNotSame(old, ConnectionController.INSTANCE.getTunnel());
        assertEquals(ConnectionState.CONNECTED, service.connectionStatus);
        // The old tunnel no longer holds an interface.
        assertNull(old.getVpnInterface());
    }

    @Test
    public void localeChangeRedrawsTheForegroundNotification() throws Exception {
        connectOverUdp();
        Notification before = posted(1642);

        // A system broadcast, not a local one; idling runs the service's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();

        // A different notification object under 1642 shows it was rebuilt.
        assertNotSame(before, posted(1642));
        assertEquals("Connected", shadowOf(posted(1642)).getContentTitle().toString());
    }

    @Test
    public void updateAlarmPostsTheUpdateNotification() throws Exception {
        connectOverUdp();
        // Connecting schedules the update check as the next alarm, repeating every 3 hours
        // (10,800,000 ms).
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(3 * 3600 * 1000L, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PREFIX + "UPDATE", fired.getAction());

        // With latestVersionCode 1000 the UPDATE start posts Update available under id 12, and
        // with no deadline its text is the no-expiration string.
        prefs.edit().putInt("latestVersionCode", 1000).commit();
        start(fired.getAction());
        waitFor(() -> posted(12) != null);

        assertEquals("Update available", shadowOf(posted(12)).getContentTitle().toString());
        assertEquals(app.getString(com.selralor.EclipseVPN.R.string.service_notification_update_no_expiration),
                shadowOf(posted(12)).getContentText().toString());
        // The connected notification's tap still opens the main screen without the update dialog.
        assertFalse(shadowOf(posted(1642).contentIntent).getSavedIntent().hasExtra("showUpdateDialog"));

        // An update with a deadline names the date.
        prefs.edit().putInt("rollingMinVersionCode", 1000).putString("adoptionDeadline", "12/31/2099").commit();
        // With rollingMinVersionCode 1000 and a deadline, the text names the date, which the test
        // formats in the US short style.
        start(fired.getAction());
        String date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US)
                .format(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse("12/31/2099"));
        waitFor(() -> shadowOf(posted(12)).getContentText().toString().contains(date));
    }

    @Test
    public void keyGroupMissingAfterTheDownloadReportsProfileNotFound() throws Exception {
        // No obfs row and no keys are cached, so the obfs profile comes from the file server; with
        // the keys still missing, the error is PROFILE_NOT_FOUND.
        unseeded = Set.of("obfs", "keys");
        seed(udpServer.getLocalPort(), tcpServer.getLocalPort());
        // The profile text the file server returns for obfs.
        fileServerHolds("obfs", "client\nremote 127.0.0.1 1111\nproto tcp");
        start(PREFIX + "CONNECT");
        waitFor(() -> !errors.isEmpty());

        assertEquals("PROFILE_NOT_FOUND", errors.get(0));
    }

    @Test
    public void dynamicUdpAddressWithoutItsCachedEntryConnects() throws Exception {
        // Without the cached udp row, the UDP connection has only the dynamic address to use.
        unseeded = Set.of("obfs", "udp");
        long expires = System.currentTimeMillis() / 1000 + 3 * 3600;
        seed(null, null, new DynamicIp("127.0.0.1", expires, "Ovpn_Server", REGION, "udp", udpServer.getLocalPort()));
        fileServerHolds("obfs", "client\nremote 127.0.0.1 1111\nproto tcp");
        start(PREFIX + "CONNECT");
        waitFor(() -> service.connectionStatus == ConnectionState.CONNECTED);

        assertEquals(TunnelSession.Mode.UDP, tunnel().getMode());
        // The built config starts with the udp4 proto line and a remote on the dynamic address.
        assertTrue(tunnel().getConfig().startsWith("proto udp4\nremote 127.0.0.1 "));
    }

    private TunnelSession tunnel() {
        return ConnectionController.INSTANCE.getTunnel();
    }

    /** CHANGE_IP: the service builds its next tunnel, which reads the settings anew. */
    private void nextTunnel() throws Exception {
        TunnelSession old = tunnel();
        start(PREFIX + "CHANGE_IP");
        // Waits for a new tunnel, no session left, and the status back at CONNECTED.
        waitFor(() -> tunnel() != old && ConnectionController.INSTANCE.getSession() == null
                && service.connectionStatus == ConnectionState.CONNECTED);
    }

    /** REPAIR: the engine reconnects, RECONNECTING ("Connecting") then CONNECTED. */
    private void repair() throws Exception {
        // Idles first so earlier state broadcasts arrive before states is cleared and do not count
        // toward the two expected.
        ShadowLooper.idleMainLooper();
        states.clear();
        send("REPAIR");
        // Exactly two states mark a finished repair: Connecting, then Connected.
        waitFor(() -> states.size() == 2);
    }

    @Test
    public void tunnelLeavesOutTheAppsOfTheSwitchesThatAreOn() throws Exception {
        // Split tunnelling is on with one app; a proxy package is stored but the proxy switch is
        // off.
        prefs.edit().putStringSet("splitTunnelApps", Set.of("com.example.mail"))
                .putString("excludedProxyPackage", "com.example.proxy").putBoolean("split_tunnel_activated", true).commit();
        connectOverUdp();
        // The first interface left out only the split-tunnel app.
        assertEquals(Set.of("com.example.mail"), RecordingBuilder.built.get(0));

        // Split tunnelling off, the proxy on: the next tunnel leaves out the proxy's app alone.
        try (UpstreamProxyServer upstream = new UpstreamProxyServer(null, null)) {
            InetSocketAddress proxy = upstream.start();
            // The proxy switch on, with its destination, port and type SOCKS5 stored for the next
            // tunnel to read.
            prefs.edit().putBoolean("split_tunnel_activated", false).putBoolean("proxy_switch_activated", true)
                    .putString("proxyDest", "127.0.0.1").putString("proxyPort", String.valueOf(proxy.getPort()))
                    .putInt("proxyType", ProxyStore.TYPE_SOCKS5).commit();
            nextTunnel();
            // The second interface leaves out only the proxy's app.
            assertEquals(Set.of("com.example.proxy"), RecordingBuilder.built.get(1));
        }
    }

    @Test
    public void killSwitchHoldsTheInterfaceThroughAReconnectAndOffLetsItGo() throws Exception {
        // With the kill switch on, a repair keeps the interface: the same descriptor and still one
        // build.
        prefs.edit().putBoolean("kill_switch_activated", true).commit();
        connectOverUdp();
        ParcelFileDescriptor held = tunnel().getVpnInterface();
        repair();
        assertSame(held, tunnel().getVpnInterface());
        assertEquals(1, RecordingBuilder.built.size());

        // Switched off, it applies from the next connection.
        prefs.edit().putBoolean("kill_switch_activated", false).commit();
        // Switching it off does not change the current connection: the repair still builds
        // nothing.
        repair();
        assertEquals(1, RecordingBuilder.built.size());
        // nextTunnel builds the second interface.
        nextTunnel();
        ParcelFileDescriptor first = tunnel().getVpnInterface();
        // Now a repair builds a third, with a new descriptor.
        repair();
        assertNotSame(first, tunnel().getVpnInterface());
        assertEquals(3, RecordingBuilder.built.size());
    }

    @Test
    public void paddedBridgeOfTheServerStateCarriesTheObfsConnection() throws Exception {
        // The bootstrap names the region in en and turns on the padding setting.
        BootstrapServerStub bootstrap = new BootstrapServerStub(List.of(new StubRegion(REGION, "de").name("en", "Germany")));
        bootstrap.enableJalteNoPadding = true;
        InetSocketAddress upstream = new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpServer.getLocalPort());
        // The bridge relays to the TCP accept server on loopback.
        try (BridgeServer bridge = new BridgeServer(upstream, true)) {
            pointAtBootstrap(bootstrap);
            // The service's update check stores the server state: the protocol order and the padding.
            start(PREFIX + "UPDATE");
            // Waits for that check before reading what it stored.
            UpdateChecks.finish();
            // The stored order now puts obfs first.
            assertTrue(prefs.getString("connectionOrder", "").startsWith("obfs"));

            // Only now is obfs pointed at the bridge; the udp and tcp endpoints stay closed.
            obfsPort = bridge.start().getPort();
            seed(null, null);
            start(PREFIX + "CONNECT");
            waitFor(() -> service.connectionStatus == ConnectionState.CONNECTED);
            assertEquals(TunnelSession.Mode.OBFS, tunnel().getMode());
            // The first hop's relay is a PaddedCipherSession, so the stored padding setting is in
            // use.
            assertTrue(ConnectionController.INSTANCE.getNetworkWatcher().hops.get(0).relay instanceof PaddedCipherSession);
        }
    }
}
