/*
 * Robolectric tests of RegionDatabaseManager's database file: each test starts with no singleton
 * and no region_details.db file, then runs its DAO calls through onWorker on one background
 * thread. Two of the tests then reopen the file directly with SQLiteDatabase to check the stored
 * schema version. The tests cover a new database at version 6, foreign-key enforcement and
 * cascading deletes, how getDynamicIp and filterExpiredDynamicIps prune dynamic_ips rows, and a
 * hand-built version-1 file that must come up at version 6 with its rows kept.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.LanguageDisplayName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionDatabaseManagerTest {
    private Application app;
    /**
     * One thread, so the database calls a test submits run in order, one at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static singleton makes getInstance build a new manager instead of reusing
        // one from an earlier test, and deleting the file next makes that manager start from an
        // empty database.
        RegionDatabaseManager.instance = null;
        app.deleteDatabase("region_details.db");
    }

    @After
    public void tearDown() {
        // Stops the worker thread so it doesn't outlive the test that created it.
        worker.shutdownNow();
    }

    // Room refuses database calls on the main thread, which is the test thread under Robolectric.
    private <T> T onWorker(Callable<T> job) throws Exception {
        try {
            return worker.submit(job).get();
        } catch (ExecutionException e) {
            // Rethrows the cause instead of the ExecutionException wrapper, so a
            // SQLiteConstraintException from a job reaches the test under its own type.
            throw (Exception) e.getCause();
        }
    }

    private static long now() {
        // Seconds since the epoch, the unit the DynamicIp expiry arguments use here; now() + 3600
        // is one hour ahead.
        return System.currentTimeMillis() / 1000L;
    }

    @Test
    public void newDatabaseOpensAtVersion6AndEachDaoWritesAndReadsItsTable() throws Exception {
        final RegionDatabaseManager db = RegionDatabaseManager.getInstance(app);
        onWorker(() -> {
            db.regionDetailsDao.insert(new RegionDetails(7, "DE", 10, 20, "agent/1", true, null),
                    new RegionDetails(8, "FR", 0, 0, null, false, null));
            RegionDetails stored = db.getRegionDetails(7);
            assertEquals("DE", stored.flagKey);
            assertEquals(20, stored.lastOvpnTemplateChanged);
            stored.flagKey = "AT";
            db.regionDetailsDao.update(stored);
            assertEquals("AT", db.getRegionDetails(7).flagKey);
            assertEquals("agent/1", db.regionDetailsDao.getUserAgent(7));
            // Only uid 8 comes back: 7 is in the excluded list, and -1 matches no row.
            assertEquals(Arrays.asList(8), db.regionDetailsDao.getUidsNotIn(Arrays.asList(7, -1)));

            db.configServerDao.insert(new ConfigServer(7, "127.0.0.1"));
            List<ConfigServer> addresses = db.configServerDao.getByRegionId(7);
            assertEquals("127.0.0.1", addresses.get(0).address);
            // The id is generated on insert, so it is positive even though the test never set it.
            assertTrue(addresses.get(0).configServerId > 0);

            db.endpointDetailsDao.insert(new CacheEntry(7, "udp", "127.0.0.1", 1194, "x"));
            assertEquals(1194, db.getConfigServer(7, "udp").port);
            // Lookups are by region and protocol; region 7 has only a udp row, so tcp gives null.
            assertNull(db.getConfigServer(7, "tcp"));

            KeyGroup keys = new KeyGroup("client-1");
            keys.caCert = "ca";
            db.keyGroupDao.insert(keys);
            assertEquals("ca", db.keyGroupDao.getByClientId("client-1").caCert);
            db.keyGroupDao.deleteByClientId("client-1");
            assertNull(db.keyGroupDao.getByClientId("client-1"));

            // Region 7 must exist first: the second test shows that a dynamic_ips row for an
            // unknown region is rejected.
            db.dynamicIpDao.insert(new DynamicIp("127.0.0.1", now() + 3600, "Upload_Server", 7, "tcp", 443));
            assertEquals(443, db.dynamicIpDao.getByIpType("Upload_Server").get(0).port);

            db.regionDisplayNameDao.insert(new RegionDisplayName(7, "en", "Germany"));
            // A second name for the same region and language replaces the first: the summary gives
            // Austria and only one en name is left. The summary's flag key AT comes from the
            // update made to region 7 above.
            db.regionDisplayNameDao.insert(new RegionDisplayName(7, "en", "Austria"));
            RegionSummary summary = db.regionDisplayNameDao.getRegionSummary(7, "en");
            assertEquals("AT", summary.flagKey);
            assertEquals("Austria", summary.displayName);
            assertTrue(summary.active);
            List<LanguageDisplayName> names = db.regionDisplayNameDao.getDisplayNames(7);
            assertEquals(1, names.size());
            assertEquals("en", names.get(0).language);

            db.serverNameIndicatorDao.insert("sni.localhost");
            // The repeated insert stores nothing new, so the list holds the name once.
            db.serverNameIndicatorDao.insert("sni.localhost");
            assertEquals(Arrays.asList("sni.localhost"), db.serverNameIndicatorDao.getAll());
            return null;
        });
        // Opened read-only after the worker job has finished, so the version read is the one the
        // manager wrote.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("region_details.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(6, file.getVersion());
        file.close();
    }

    @Test
    public void foreignKeysAreEnforcedAndCascade() throws Exception {
        final RegionDatabaseManager db = RegionDatabaseManager.getInstance(app);
        onWorker(() -> {
            try {
                // Region 99 was never inserted, so the insert has to throw; if a row is stored,
                // fail() ends the test.
                db.dynamicIpDao.insert(new DynamicIp("127.0.0.1", now() + 3600, "Ovpn_Server", 99, "udp", 1194));
                fail("dynamic_ips row for a missing region was stored");
            } catch (SQLiteConstraintException expected) {
            }
            db.regionDetailsDao.insert(new RegionDetails(3, "SE", 0, 0, null, true, null));
            db.regionDisplayNameDao.insert(new RegionDisplayName(3, "en", "Sweden"));
            db.endpointDetailsDao.insert(new CacheEntry(3, "tcp", "127.0.0.1", 443, null));
            // Deleting region 3 also removes its display names and its endpoint row, which the
            // next two checks confirm.
            db.regionDetailsDao.deleteByUids(Arrays.asList(3));
            assertTrue(db.regionDisplayNameDao.getDisplayNames(3).isEmpty());
            assertNull(db.getConfigServer(3, "tcp"));
            return null;
        });
    }

    @Test
    public void getDynamicIpDropsRowsNearExpiryAndGivesTheOneUsableServer() throws Exception {
        final RegionDatabaseManager db = RegionDatabaseManager.getInstance(app);
        onWorker(() -> {
            db.regionDetailsDao.insert(new RegionDetails(5, "NL", 0, 0, null, true, null));
            // within the default 120-minute window: treated as expired
            db.dynamicIpDao.insert(new DynamicIp("127.0.0.2", now() + 3600, "Ovpn_Server", 5, "udp", 1194));
            db.dynamicIpDao.insert(new DynamicIp("127.0.0.3", now() + 5 * 3600, "Ovpn_Server", 5, "udp", 1194));
            db.dynamicIpDao.insert(new DynamicIp("127.0.0.4", now() + 5 * 3600, "Ovpn_Server", 5, "tcp", 443));

            DynamicIp udp = db.getDynamicIp(5, 1, app);
            assertEquals("127.0.0.3", udp.ipAddress);
            // The dropped row is also gone from the table, not just skipped, so only one udp row
            // is left.
            assertEquals(1, db.dynamicIpDao.getByIpTypeRegionIdAndProtocol("Ovpn_Server", 5, "udp").size());
            assertEquals("127.0.0.4", db.getDynamicIp(5, 2, app).ipAddress);

            // two usable servers are ambiguous: both go and none is given
            db.dynamicIpDao.insert(new DynamicIp("127.0.0.5", now() + 6 * 3600, "Ovpn_Server", 5, "udp", 1194));
            assertNull(db.getDynamicIp(5, 1, app));
            assertTrue(db.dynamicIpDao.getByIpTypeRegionIdAndProtocol("Ovpn_Server", 5, "udp").isEmpty());

            // filterExpiredDynamicIps drops only rows already past expiry, from the list and the table
            db.dynamicIpDao.insert(new DynamicIp("127.0.0.6", now() - 10, "Ovpn_File_Server", 5, "tcp", 443));
            List<DynamicIp> all = db.dynamicIpDao.getByIpTypeAndRegionId("Ovpn_File_Server", 5);
            // The row expired 10 seconds ago, so both the returned list and the table are empty
            // for that type.
            assertTrue(db.filterExpiredDynamicIps(all).isEmpty());
            assertTrue(db.dynamicIpDao.getByIpType("Ovpn_File_Server").isEmpty());
            return null;
        });
    }

    @Test
    public void versionOneFileMigratesToVersion6AndKeepsItsRows() throws Exception {
        // Writes an old schema by hand, with RegionDetails lacking a primary key and key_group
        // keyed by regionId, before getInstance ever opens the file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("region_details.db"), null);
        old.execSQL("CREATE TABLE RegionDetails (uid INTEGER, last_certificate_changed INTEGER NOT NULL, last_ovpn_template_changed INTEGER NOT NULL, flag_key TEXT, user_agent TEXT, active INTEGER NOT NULL, ovpnFileServerCert TEXT)");
        old.execSQL("CREATE TABLE config_server (configServerId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, regionId INTEGER NOT NULL, address TEXT)");
        old.execSQL("CREATE TABLE `endpoint_details` (`destination` TEXT, `port` INTEGER NOT NULL, `misc_information` TEXT, `protocol` TEXT NOT NULL, `regionId` INTEGER NOT NULL, PRIMARY KEY(`regionId`, `protocol`), FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        old.execSQL("CREATE TABLE key_group (regionId INTEGER NOT NULL PRIMARY KEY, privateKey TEXT)");
        old.execSQL("INSERT INTO RegionDetails VALUES (?, 1, 2, 'CH', 'agent/0', 1, NULL)", new Object[]{9});
        old.execSQL("INSERT INTO config_server (regionId, address) VALUES (?, ?)", new Object[]{9, "127.0.0.1"});
        old.execSQL("INSERT INTO endpoint_details VALUES (?, ?, NULL, ?, ?)", new Object[]{"127.0.0.1", 1194, "obfs", 9});
        // Version 1 makes opening the file upgrade it rather than create a new one, as the
        // version-6 check below confirms.
        old.setVersion(1);
        old.close();

        final RegionDatabaseManager db = RegionDatabaseManager.getInstance(app);
        onWorker(() -> {
            assertEquals("CH", db.getRegionDetails(9).flagKey);
            assertEquals("127.0.0.1", db.configServerDao.getByRegionId(9).get(0).address);
            assertEquals(1194, db.getConfigServer(9, "obfs").port);
            // The version-1 file had no dynamic_ips or server name table, so these inserts show
            // the upgrade created them.
            db.dynamicIpDao.insert(new DynamicIp("127.0.0.1", now() + 5 * 3600, "Ovpn_Server", 9, "tcp", 443));
            assertEquals(443, db.getDynamicIp(9, 2, app).port);
            db.serverNameIndicatorDao.insert("sni.localhost");
            return null;
        });
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("region_details.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(6, file.getVersion());
        // A non-null identity_hash in room_master_table shows the upgraded file carries the schema
        // hash that Room records for the database.
        Cursor cursor = file.rawQuery("SELECT identity_hash FROM room_master_table", null);
        assertTrue(cursor.moveToFirst());
        assertNotNull(cursor.getString(0));
        cursor.close();
        file.close();
    }
}
