/*
 * Opens the app's Room database for region data and exposes its DAOs through one shared manager
 * instance. getInstance builds everything on first use through initialize, which registers
 * migrations 1 through 7, picks a journal mode and IO executors, builds the database and then
 * constructs the manager, whose constructor stores itself in the static field. The instance
 * methods are lookups that delegate to DAOs, plus dynamic-IP pruning that deletes stale rows from
 * the database and drops them from the returned lists. The static Migration constants rebuild
 * tables step by step so an older stored schema reaches version 7.
 */
package app.dao;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import com.selralor.eclipsevpn.database.RoomDatabase;

import app.async.SerialExecutor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

public class RegionDatabaseManager {

    /**
     * Each DAO is handed in by initialize and exposed as a public final field, so callers can
     * query it directly instead of going through a wrapper method.
     */
    public final RegionDetailsDao regionDetailsDao;
    public final RegionDisplayNameDao regionDisplayNameDao;
    public final RegionDisplayNameDao2 serverNameIndicatorDao;
    public final DynamicIpDao dynamicIpDao;
    public final ConfigServerDao configServerDao;
    public final EndpointDetailsDao endpointDetailsDao;
    public final EndpointDao keyGroupDao;


    /**
     * This field is set by the constructor rather than by getInstance, so every construction
     * replaces the shared manager, including a direct call to initialize.
     */
    public static RegionDatabaseManager instance;


    public RegionDatabaseManager(RegionDetailsDao regionDetailsDao, ConfigServerDao configServerDao,
                                  EndpointDetailsDao endpointDetailsDao, EndpointDao keyGroupDao, DynamicIpDao dynamicIpDao,
                                  RegionDisplayNameDao regionDisplayNameDao, RegionDisplayNameDao2 serverNameIndicatorDao, RoomDatabase database) {
        this.regionDetailsDao = regionDetailsDao;
        this.configServerDao = configServerDao;
        this.endpointDetailsDao = endpointDetailsDao;
        this.keyGroupDao = keyGroupDao;
        this.dynamicIpDao = dynamicIpDao;
        this.regionDisplayNameDao = regionDisplayNameDao;
        this.serverNameIndicatorDao = serverNameIndicatorDao;
        instance = this;
    }

    /**
     * The method is synchronized on the class, so concurrent first callers going through it
     * trigger only one initialization. Any Context can be passed, because initialize switches to
     * the application context.
     */
    public static synchronized RegionDatabaseManager getInstance(Context context) {
        if (instance == null) {
            initialize(context);
        }
        return instance;
    }

    public static void initialize(Context context) {
        // Using the application context keeps a short-lived context, such as an activity, out of
        // the long-lived database builder.
        context = context.getApplicationContext();
        androidx.room.RoomDatabase.Builder<RoomDatabase> migrationBuilder =
                Room.databaseBuilder(context, RoomDatabase.class, "region_details.db");

        // Room chains migrations by their start and end versions. For example, a database stored
        // at version 3 runs 3→4, 4→5, 5→6 and 6→7 when it is opened. For that to work, the steps
        // must join with no gap.
        Migration[] migrations = new Migration[]{
                MIGRATION_1_2, MIGRATION_2_3,
                MIGRATION_3_4, MIGRATION_4_5,
                MIGRATION_5_6, MIGRATION_6_7};

        final HashSet<Integer> missingVersions = new HashSet<>();
        for (Migration migration : migrations) {
            missingVersions.add(migration.startVersion);
            missingVersions.add(migration.endVersion);
        }

        migrationBuilder.addMigrations(migrations);

        if (context == null) {
            throw new IllegalArgumentException("Cannot provide null context for the database.");
        }
        Executor currentSafeExecutor = ArchTaskExecutor.getIOThreadExecutor();
        FrameworkSQLiteOpenHelperFactory factory = new FrameworkSQLiteOpenHelperFactory();
        boolean allowDestructiveMigrationForAllTables = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The value is 3 only when the activity service is available and the device is not flagged
        // as low-RAM. Otherwise it is 2, which selects TRUNCATE below.
        int defaultJournalMode = am != null && !am.isLowRamDevice()
                ? 3
                : 2;

        // The generated implementation class is located by name. A nested class keeps its outer
        // class names joined with underscores, so "pkg.Outer.Inner" becomes
        // "pkg.Outer_Inner_Impl". Here it resolves to
        // com.selralor.eclipsevpn.database.RoomDatabase_Impl. Renaming or moving RoomDatabase
        // changes the name that is looked up.
        // Room's builder does this in build(), then runs the migrations and checks the schema on
        // first open.
        migrationBuilder.openHelperFactory(factory);
        // journal mode 3 enables write-ahead logging
        migrationBuilder.setJournalMode(defaultJournalMode == 3
                ? androidx.room.RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING
                : androidx.room.RoomDatabase.JournalMode.TRUNCATE);
        // Queries run directly on Room's shared IO executor, while transactions go through a
        // SerialExecutor that wraps the same executor.
        migrationBuilder.setQueryExecutor(currentSafeExecutor);
        migrationBuilder.setTransactionExecutor(new SerialExecutor(currentSafeExecutor));
        final RoomDatabase db = migrationBuilder.build();

        // The DAO getters are passed in the constructor's parameter order, and that order decides
        // which DAO lands in each field. The constructor also publishes the new manager as
        // instance.
        new RegionDatabaseManager(db.getRouteDao(), db.getAccountDao(),
                db.getLogDao(), db.getProfileDao(), db.getServerDao(), db.getStatsDao(),
                db.getSettingsDao(), db);
    }

    /**
     * This delegates directly to the endpoint-details DAO. The protocol is passed as a string,
     * unlike getDynamicIp, which converts an int through ServerProtocols.forType.
     */
    public CacheEntry getConfigServer(int regionId, String protocol) {
        return endpointDetailsDao.getByRegionIdAndProtocol(regionId, protocol);
    }


    /**
     * Returns the single usable "Ovpn_Server" entry for the region and protocol, or null. Entries
     * expiring within the scatter window are deleted first. If more than one entry then remains,
     * all of them are deleted and null is returned, so an ambiguous set counts as no entry.
     */
    public DynamicIp getDynamicIp(int regionId, int protocol, Context context) {
        List<DynamicIp> existingDynamicIps = dynamicIpDao.getByIpTypeRegionIdAndProtocol("Ovpn_Server", regionId, ServerProtocols.forType(protocol));
        List<DynamicIp> expiredDynamicIps = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored in minutes and converted to seconds to match expirationDate,
        // which is compared against epoch seconds. The default of 120 minutes gives 7200.
        int minutesScatterBeforeExpiration = sharedPreferences.getInt("minutesScatterBeforeExpiration", 120) * 60;
        for (DynamicIp dynamicIp : existingDynamicIps) {
            // Example: with now at 1,000,000 s and a window of 7200 s, the cutoff is 1,007,200. An
            // entry expiring at 1,005,000 is removed even though it has not expired yet.
            if (dynamicIp.expirationDate < (System.currentTimeMillis() / 1000L + minutesScatterBeforeExpiration)) {
                expiredDynamicIps.add(dynamicIp);
                dynamicIpDao.delete(dynamicIp);
            }
        }
        // Removal happens after the loop because removing from the list inside its for-each loop
        // would throw ConcurrentModificationException.
        existingDynamicIps.removeAll(expiredDynamicIps);

        if (existingDynamicIps.size() > 1) {
            for (DynamicIp dynamicIp : existingDynamicIps) {
                dynamicIpDao.delete(dynamicIp);
            }
            return null;
        }

        return !existingDynamicIps.isEmpty() ? existingDynamicIps.get(0) : null;
    }

    /**
     * Looks a region up by its uid primary key, which the other tables reference as regionId.
     */
    public RegionDetails getRegionDetails(int regionId) {
        return regionDetailsDao.getByUid(regionId);
    }

    /**
     * Unlike getDynamicIp, this applies no margin: only entries whose expirationDate is already
     * before the current epoch second are deleted. The passed list is modified in place and
     * returned, so it must be mutable.
     */
    public final List<DynamicIp> filterExpiredDynamicIps(List<DynamicIp> dynamicIps) {
        List<DynamicIp> dynamicIpList = new ArrayList<>();
        for (DynamicIp dynamicIp : dynamicIps) {
            if (dynamicIp.expirationDate < System.currentTimeMillis() / 1000L) {
                dynamicIpList.add(dynamicIp);
                dynamicIpDao.delete(dynamicIp);
            }
        }
        // As in getDynamicIp, the entries are removed after iterating to avoid
        // ConcurrentModificationException.
        dynamicIps.removeAll(dynamicIpList);
        return dynamicIps;
    }

    /**
     * Adds localized region names keyed by region and language, then rebuilds RegionDetails
     * through a copy table. The copy-drop-rename sequence keeps only the seven listed columns.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "`region_display_name` (" +
                    "`regionId` INTEGER NOT NULL, " +
                    "`languageKey` TEXT NOT NULL, " +
                    "`name` TEXT NOT NULL, " +
                    "PRIMARY KEY(`regionId`, `languageKey`), " +
                    "FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) " +
                    "ON UPDATE CASCADE ON DELETE CASCADE)");
            database.execSQL("    CREATE TABLE `RegionDetails_backup` (\n"
                    + "        `uid` INTEGER NOT NULL, \n"
                    + "        `last_certificate_changed` INTEGER NOT NULL, \n"
                    + "        `last_ovpn_template_changed` INTEGER NOT NULL, \n"
                    + "        `flag_key` TEXT, \n"
                    + "        `user_agent` TEXT, \n"
                    + "        `active` INTEGER NOT NULL, \n"
                    + "        `ovpnFileServerCert` TEXT, \n"
                    + "        PRIMARY KEY(`uid`));\n");
            // The copy must come before the DROP below, or the rows would be lost. The rename then
            // restores the table name that the other statements and foreign keys refer to.
            database.execSQL("INSERT INTO RegionDetails_backup (uid, last_certificate_changed,"
                    + " last_ovpn_template_changed, flag_key, user_agent, active, "
                    + "ovpnFileServerCert) SELECT uid, last_certificate_changed, "
                    + "last_ovpn_template_changed, flag_key, user_agent, active, ovpnFileServerCert "
                    + "FROM RegionDetails");
            database.execSQL("DROP TABLE RegionDetails");
            database.execSQL(
                    "ALTER TABLE RegionDetails_backup RENAME TO RegionDetails");
        }
    };
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The dynamic IP table starts without protocol or port columns; version 4 adds them.
            database.execSQL("CREATE TABLE IF NOT EXISTS `dynamic_ips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + " `ipAddress` TEXT, `expirationDate` INTEGER NOT NULL, `ipType` TEXT, `regionId` INTEGER NOT NULL)");
        }
    };
    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite needs a default when ALTER TABLE adds a NOT NULL column, which is why port
            // declares one.
            database.execSQL("ALTER TABLE `dynamic_ips` ADD COLUMN `protocol` TEXT");
            database.execSQL("ALTER TABLE `dynamic_ips` ADD COLUMN `port` INTEGER NOT NULL DEFAULT ''");
            // key_group is dropped and recreated keyed by regionId, so its stored rows are
            // discarded. A DROP without IF EXISTS also requires the table to exist at version 3.
            database.execSQL("DROP TABLE key_group");
            database.execSQL("CREATE TABLE IF NOT EXISTS `key_group` (`regionId` INTEGER NOT NULL,"
                    + " `privateKey` TEXT, `publicCert` TEXT, `caCert` TEXT, `tlsKey` TEXT, PRIMARY KEY(`regionId`),"
                    + " FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE )");

        }
    };
    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `server_name_indicators` "
                    + "(`serverNameIndicator` TEXT NOT NULL, PRIMARY KEY(`serverNameIndicator`))");

            // config_server is rebuilt to gain a foreign key to RegionDetails, because SQLite
            // cannot add a constraint to an existing table. configServerId is copied, so existing
            // keys keep their values.
            database.execSQL("CREATE TABLE config_server_new (\n"
                    + "`address` TEXT, \n"
                    + "`regionId` INTEGER NOT NULL, \n"
                    + "`configServerId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n"
                    + "FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`));\n");

            database.execSQL("INSERT INTO config_server_new (address, regionId, configServerId)"
                    + " SELECT address, regionId, configServerId FROM config_server");

            database.execSQL("DROP TABLE config_server");

            database.execSQL("ALTER TABLE config_server_new RENAME TO config_server");

            // Dropping the old table also dropped its indexes, so the regionId index is recreated
            // on the renamed table.
            database.execSQL("CREATE INDEX index_config_server_regionId ON config_server(regionId)");

            // dynamic_ips goes through the same copy-drop-rename rebuild to gain its foreign key,
            // and ids are copied so the AUTOINCREMENT keys carry over.
            database.execSQL("CREATE TABLE dynamic_ips_new (\n"
                    + "`protocol` TEXT, \n"
                    + "`ipAddress` TEXT, \n"
                    + "`port` INTEGER NOT NULL DEFAULT '', \n"
                    + "`ipType` TEXT, \n"
                    + "`regionId` INTEGER NOT NULL, \n"
                    + "`expirationDate` INTEGER NOT NULL, \n"
                    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n"
                    + "FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`));\n");

            database.execSQL("INSERT INTO dynamic_ips_new (protocol, ipAddress, port, ipType,"
                    + " regionId, expirationDate, id) SELECT protocol, ipAddress, port, ipType, regionId, expirationDate, id FROM dynamic_ips");

            database.execSQL("DROP TABLE dynamic_ips");

            database.execSQL("ALTER TABLE dynamic_ips_new RENAME TO dynamic_ips");
        }
    };
    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // key_group is dropped again and recreated keyed by a clientId string with no
            // regionId. No rows are copied, so existing keys are gone after this step.
            database.execSQL("DROP TABLE key_group");

            database.execSQL("CREATE TABLE IF NOT"
            + " EXISTS `key_group` (`clientId` TEXT NOT NULL, "
            + "`privateKey` TEXT, "
            + "`publicCert` TEXT,"
            + " `caCert` TEXT, "
            + "`tlsKey` TEXT, "
            + "PRIMARY KEY(`clientId`))");
        }
    };
    /**
     * Repeats the version 5 rebuilds with ON UPDATE CASCADE and ON DELETE CASCADE, so changing or
     * deleting a region's uid carries through to its config servers and dynamic IPs.
     */
    public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE config_server_new (\n"
                    + "`address` TEXT, \n"
                    + "`regionId` INTEGER NOT NULL, \n"
                    + "`configServerId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n"
                    + "FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE);\n");

            database.execSQL("INSERT INTO config_server_new (address, regionId, configServerId)"
                    + " SELECT address, regionId, configServerId FROM config_server");

            database.execSQL("DROP TABLE config_server");

            database.execSQL("ALTER TABLE config_server_new RENAME TO config_server");

            // The index name can be reused because the previous index went away with the dropped
            // table.
            database.execSQL("CREATE INDEX index_config_server_regionId ON config_server(regionId)");

            database.execSQL("CREATE TABLE dynamic_ips_new (\n"
                    + "`protocol` TEXT, \n"
                    + "`ipAddress` TEXT, \n"
                    + "`port` INTEGER NOT NULL DEFAULT '', \n"
                    + "`ipType` TEXT, \n"
                    + "`regionId` INTEGER NOT NULL, \n"
                    + "`expirationDate` INTEGER NOT NULL, \n"
                    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n"
                    + "FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE);\n");

            // ids are copied along with the data, so rows keep their AUTOINCREMENT keys across the
            // rebuild.
            database.execSQL("INSERT INTO dynamic_ips_new (protocol, ipAddress, port, ipType,"
                    + " regionId, expirationDate, id) SELECT protocol, ipAddress, port, ipType, regionId, expirationDate, id FROM dynamic_ips");

            database.execSQL("DROP TABLE dynamic_ips");

            database.execSQL("ALTER TABLE dynamic_ips_new RENAME TO dynamic_ips");
        }
    };
}
