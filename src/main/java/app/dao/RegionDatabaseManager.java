package app.dao;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.selralor.eclipsevpn.database.RoomDatabase;

import app.async.AppConfig;
import app.async.ConnectionConfig;
import app.async.CopyOpenHelper;
import app.async.DatabaseWrapper;
import app.async.SerialExecutor;
import app.db.SupportDatabase;
import app.db2.SQLiteOpenHelperFactory;
import app.executor.TaskExecutors;
import app.migration.SchemaMigration;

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

    public final RegionDetailsDao regionDetailsDao;
    public final RegionDisplayNameDao regionDisplayNameDao;
    public final RegionDisplayNameDao2 regionMetadataDao;
    public final DynamicIpDao dynamicIpDao;
    public final ConfigServerDao keyGroupDao;
    public final EndpointDetailsDao configServerDao;
    public final EndpointDao serverNameIndicatorDao;


    public static RegionDatabaseManager instance;


    public RegionDatabaseManager(RegionDetailsDao regionDetailsDao, ConfigServerDao keyGroupDao,
                                  EndpointDetailsDao configServerDao, EndpointDao serverNameIndicatorDao, DynamicIpDao dynamicIpDao,
                                  RegionDisplayNameDao regionDisplayNameDao, RegionDisplayNameDao2 regionMetadataDao, RoomDatabase database) {
        this.regionDetailsDao = regionDetailsDao;
        this.keyGroupDao = keyGroupDao;
        this.configServerDao = configServerDao;
        this.serverNameIndicatorDao = serverNameIndicatorDao;
        this.dynamicIpDao = dynamicIpDao;
        this.regionDisplayNameDao = regionDisplayNameDao;
        this.regionMetadataDao = regionMetadataDao;
        // The most recently constructed manager always replaces the shared instance, including one
        // built by a second call to initialize.
        instance = this;
    }

    /**
     * Builds the database on first use. Afterwards it returns the stored instance and ignores the
     * given context.
     */
    public static RegionDatabaseManager getInstance(Context context) {
        if (instance == null) {
            initialize(context);
        }
        return instance;
    }

    /**
     * Opens region_details.db on the IO executor, registers migrations 1 to 7, and fails fast with
     * IllegalArgumentException on unmatched auto-migration specs or type converters.
     */
    public static void initialize(Context context) {
        context = context.getApplicationContext();
        AppConfig.Builder migrationBuilder = new AppConfig.Builder();

        SchemaMigration[] migrations = new SchemaMigration[]{
                MIGRATION_1_2, MIGRATION_2_3,
                MIGRATION_3_4, MIGRATION_4_5,
                MIGRATION_5_6, MIGRATION_6_7};

        final HashSet<Integer> missingVersions = new HashSet<>();
        for (SchemaMigration migration : migrations) {
            missingVersions.add(migration.startVersion);
            missingVersions.add(migration.endVersion);
        }

        migrationBuilder.addMigrations(migrations);

        if (context == null) {
            throw new IllegalArgumentException("Cannot provide null context for the database.");
        }
        String name = "region_details.db";
        Executor currentSafeExecutor = TaskExecutors.ioExecutor;
        SQLiteOpenHelperFactory factory = new SQLiteOpenHelperFactory();
        boolean allowDestructiveMigrationForAllTables = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Journal mode 3 is used on regular devices and mode 2 on low-RAM devices or when the
        // ActivityManager service is unavailable. Only mode 3 turns write-ahead logging on below.
        int defaultJournalMode = am != null && !am.isLowRamDevice()
                ? 3
                : 2;

        final ConnectionConfig configuration =
                new ConnectionConfig(
                        context,
                        name,
                        factory,
                        migrationBuilder,
                        null,
                        false,
                        defaultJournalMode,
                        currentSafeExecutor,
                        currentSafeExecutor,
                        null,
                        true,
                        false,
                        null,
                        null,
                        null,
                        null,
                        null, null);


        // The generated implementation class is located by name. A nested class keeps its outer
        // class names joined with underscores, so "pkg.Outer.Inner" becomes
        // "pkg.Outer_Inner_Impl". Here it resolves to
        // com.selralor.eclipsevpn.database.RoomDatabase_Impl. Renaming or moving RoomDatabase
        // changes the name that is looked up.
        String packageName = RoomDatabase.class.getPackage().getName();
        String canonicalName = RoomDatabase.class.getCanonicalName();
        final String fullPackage = !packageName.isEmpty()
                ? canonicalName.substring(packageName.length() + 1)
                : canonicalName;
        final String postPackageName = fullPackage.replace('.', '_');
        final String implName = postPackageName + "_Impl";
        final AppConfig db;
        try {
            String fullClassName = packageName.isEmpty() ? implName : packageName + "." + implName;
            @SuppressWarnings("unchecked")
            Class<AppConfig> aClass = (Class<AppConfig>) Class.forName(
                    fullClassName,
                    true,
                    RoomDatabase.class.getClassLoader());
            db = aClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("cannot find implementation for "
                    + RoomDatabase.class.getCanonicalName() + ". " + implName
                    + " does not exist");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access the constructor"
                    + RoomDatabase.class.getCanonicalName());
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to create an instance of "
                    + RoomDatabase.class.getCanonicalName());
        }
        db.openHelper = db.createOpenHelper(configuration);
        Set<Class<Object>> requiredAutoMigrationSpecs = db.getRequiredAutoMigrationSpecs();
        BitSet usedSpecs = new BitSet();
        // Each required spec is matched to the last provided object whose class is assignable to
        // it, because the search runs backward. No spec is ever provided here, so any required
        // spec throws.
        for (Class<Object> spec : requiredAutoMigrationSpecs) {
            int foundIndex = -1;
            for (int i = configuration.autoMigrationSpecs.size() - 1; i >= 0; i--) {
                Object provided = configuration.autoMigrationSpecs.get(i);
                if (spec.isAssignableFrom(provided.getClass())) {
                    foundIndex = i;
                    usedSpecs.set(foundIndex);
                    break;
                }
            }
            if (foundIndex < 0) {
                throw new IllegalArgumentException("A required auto migration spec (" + spec
                        .getCanonicalName() + ") is missing in the database configuration.");
            }
            db.autoMigrationSpecs.put(spec, configuration.autoMigrationSpecs.get(foundIndex));
        }
        // Every provided spec must be claimed by some required spec, otherwise startup fails.
        for (int i = configuration.autoMigrationSpecs.size() - 1; i >= 0; i--) {
            if (!usedSpecs.get(i)) {
                throw new IllegalArgumentException("Unexpected auto migration specs found. "
                        + "Annotate AutoMigrationSpec implementation with "
                        + "@ProvidedAutoMigrationSpec annotation or remove this spec from the "
                        + "builder.");
            }
        }
        // An auto migration is added only when no migration already starts at the same version.
        // The hand-written migrations 1 to 7 therefore take precedence over generated ones.
        for (SchemaMigration autoMigration : db.getAutoMigrations(db.autoMigrationSpecs)) {
            if (!Collections.unmodifiableMap(configuration.migrationContainer.migrations).containsKey(autoMigration.startVersion)) {
                configuration.migrationContainer.addMigrations(autoMigration);
            }
        }

        CopyOpenHelper autoCloser = db.unwrapOpenHelper(CopyOpenHelper.class,
                db.openHelper);
        if (autoCloser != null) {
            autoCloser.configuration = configuration;
        }
        boolean wal = false;
        DatabaseWrapper autoClose = db.unwrapOpenHelper(DatabaseWrapper.class,
                db.openHelper);
        if (autoClose != null) {
            Objects.requireNonNull(db.invalidationTracker);
            throw null;
        }
        // journal mode 3 enables write-ahead logging
        if (configuration.journalMode == 3) {
            wal = true;
        }
        db.openHelper.setWriteAheadLoggingEnabled(wal);
        db.callbacks = null;
        db.queryExecutor = configuration.queryExecutor;
        db.transactionExecutor = new SerialExecutor(configuration.transactionExecutor);
        db.writeAheadLoggingEnabled = false;

        Map<Class<Object>, List<Class<Object>>> requiredTypeConverters = db.getRequiredTypeConverters();
        BitSet usedTypeConverters = new BitSet();
        // Converters are matched the same way as auto migration specs: the last assignable
        // provided instance wins, and a missing required converter throws.
        for (Map.Entry entry : requiredTypeConverters.entrySet()) {
            Class<?> key = (Class<?>) entry.getKey();
            for (Class<?> converter : (List<Class<?>>) entry.getValue()) {
                int foundIndex = -1;
                final int size = configuration.typeConverters.size();
                for (int i = size - 1; i >= 0; i--) {
                    Object provided = configuration.typeConverters.get(i);
                    if (converter.isAssignableFrom(provided.getClass())) {
                        foundIndex = i;
                        usedTypeConverters.set(foundIndex);
                        break;
                    }
                }
                if (foundIndex < 0) {
                    throw new IllegalArgumentException("A required type converter (" + converter
                            + ") for " + key.getCanonicalName() + " is missing in the database"
                            + " configuration.");
                }
                db.typeConverters.put(converter, configuration.typeConverters.get(foundIndex));
            }
        }
        // Every provided converter must be used by some entity, otherwise startup fails.
        for (int i = configuration.typeConverters.size() - 1; i >= 0; i--) {
            if (!usedTypeConverters.get(i)) {
                Object typeConverter = configuration.typeConverters.get(i);
                throw new IllegalArgumentException("Unexpected type converter " + typeConverter
                        + ". Annotate TypeConverter class with @ProvidedTypeConverter annotation"
                        + " or remove this converter from the builder.");
            }
        }
        // The constructor stores the new object in the static instance, so the reference returned
        // here is not needed. The getters are passed in the constructor's parameter order.
        new RegionDatabaseManager(((RoomDatabase)db).getRouteDao(), ((RoomDatabase) db).getAccountDao(),
                ((RoomDatabase) db).getLogDao(), ((RoomDatabase)db).getProfileDao(), ((RoomDatabase)db).getServerDao(), ((RoomDatabase) db).getStatsDao(),
                ((RoomDatabase) db).getSettingsDao(), (RoomDatabase)db);
    }

    public CacheEntry getConfigServer(int regionId, String protocol) {
        return configServerDao.getByRegionIdAndProtocol(regionId, protocol);
    }


    /**
     * Returns the single usable "Ovpn_Server" address for the region and protocol, or null when
     * none is usable. Rows that expire within the scatter window are deleted from the table as a
     * side effect.
     */
    public DynamicIp getDynamicIp(int regionId, int protocol, Context context) {
        List<DynamicIp> existingDynamicIps = dynamicIpDao.getByIpTypeRegionIdAndProtocol("Ovpn_Server", regionId, android.support.v4.media.a_2.a(protocol));
        List<DynamicIp> expiredDynamicIps = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored in minutes and converted to seconds here. The default 120 gives
        // 7200 seconds.
        int minutesScatterBeforeExpiration = sharedPreferences.getInt("minutesScatterBeforeExpiration", 120) * 60;
        for (DynamicIp dynamicIp : existingDynamicIps) {
            // The check is done in epoch seconds. With now = 1,000,000 and the default window, the
            // threshold is 1,007,200, so an address expiring at 1,005,000 is treated as expired
            // and deleted even though it is still valid.
            if (dynamicIp.expirationDate < (System.currentTimeMillis() / 1000L + minutesScatterBeforeExpiration)) {
                expiredDynamicIps.add(dynamicIp);
                dynamicIpDao.delete(dynamicIp);
            }
        }
        existingDynamicIps.removeAll(expiredDynamicIps);

        // More than one live entry is treated as ambiguous. All of them are deleted and null is
        // returned, so the caller must obtain a fresh address.
        if (existingDynamicIps.size() > 1) {
            for (DynamicIp dynamicIp : existingDynamicIps) {
                dynamicIpDao.delete(dynamicIp);
            }
            return null;
        }

        return !existingDynamicIps.isEmpty() ? existingDynamicIps.get(0) : null;
    }

    public RegionDetails getRegionDetails(int regionId) {
        return regionDetailsDao.getByUid(regionId);
    }

    /**
     * Mutates and returns the same list it receives. Only entries already past expiry are removed,
     * with no scatter window, and each one is also deleted from the table. The list must support
     * removeAll.
     */
    public final List<DynamicIp> filterExpiredDynamicIps(List<DynamicIp> dynamicIps) {
        List<DynamicIp> dynamicIpList = new ArrayList<>();
        for (DynamicIp dynamicIp : dynamicIps) {
            if (dynamicIp.expirationDate < System.currentTimeMillis() / 1000L) {
                dynamicIpList.add(dynamicIp);
                dynamicIpDao.delete(dynamicIp);
            }
        }
        dynamicIps.removeAll(dynamicIpList);
        return dynamicIps;
    }

    /**
     * Creates the display-name table, then rebuilds RegionDetails by copy, drop and rename. Any
     * column not listed in the backup table is discarded along with its data.
     */
    public static final SchemaMigration MIGRATION_1_2 = new SchemaMigration(1, 2) {
        @Override
        public void migrate(SupportDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "`region_display_name` (" +
                    "`regionId` INTEGER NOT NULL, " +
                    "`languageKey` TEXT NOT NULL, " +
                    "`name` TEXT NOT NULL, " +
                    "PRIMARY KEY(`regionId`, `languageKey`), " +
                    "FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) " +
                    "ON UPDATE CASCADE ON DELETE CASCADE)");
            // Creating this table with plain CREATE TABLE fails if the name already exists.
            database.execSQL("    CREATE TABLE `RegionDetails_backup` (\n"
                    + "        `uid` INTEGER NOT NULL, \n"
                    + "        `last_certificate_changed` INTEGER NOT NULL, \n"
                    + "        `last_ovpn_template_changed` INTEGER NOT NULL, \n"
                    + "        `flag_key` TEXT, \n"
                    + "        `user_agent` TEXT, \n"
                    + "        `active` INTEGER NOT NULL, \n"
                    + "        `ovpnFileServerCert` TEXT, \n"
                    + "        PRIMARY KEY(`uid`));\n");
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
    /**
     * Adds dynamic_ips without a protocol or port column; those arrive in the next migration.
     */
    public static final SchemaMigration MIGRATION_2_3 = new SchemaMigration(2, 3) {
        @Override
        public void migrate(SupportDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `dynamic_ips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + " `ipAddress` TEXT, `expirationDate` INTEGER NOT NULL, `ipType` TEXT, `regionId` INTEGER NOT NULL)");
        }
    };
    /**
     * The key_group table is dropped and recreated, so every stored key row is lost on upgrade.
     * DROP TABLE without IF EXISTS requires the table to be present at version 3.
     */
    public static final SchemaMigration MIGRATION_3_4 = new SchemaMigration(3, 4) {
        @Override
        public void migrate(SupportDatabase database) {
            database.execSQL("ALTER TABLE `dynamic_ips` ADD COLUMN `protocol` TEXT");
            database.execSQL("ALTER TABLE `dynamic_ips` ADD COLUMN `port` INTEGER NOT NULL DEFAULT ''");
            database.execSQL("DROP TABLE key_group");
            database.execSQL("CREATE TABLE IF NOT EXISTS `key_group` (`regionId` INTEGER NOT NULL,"
                    + " `privateKey` TEXT, `publicCert` TEXT, `caCert` TEXT, `tlsKey` TEXT, PRIMARY KEY(`regionId`),"
                    + " FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE )");

        }
    };
    /**
     * Rebuilds config_server and dynamic_ips to add foreign keys, because SQLite cannot add a
     * constraint to an existing table. The ids are copied explicitly so existing rows keep their
     * primary keys.
     */
    public static final SchemaMigration MIGRATION_4_5 = new SchemaMigration(4, 5) {
        @Override
        public void migrate(SupportDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `server_name_indicators` "
                    + "(`serverNameIndicator` TEXT NOT NULL, PRIMARY KEY(`serverNameIndicator`))");

            database.execSQL("CREATE TABLE config_server_new (\n"
                    + "`address` TEXT, \n"
                    + "`regionId` INTEGER NOT NULL, \n"
                    + "`configServerId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n"
                    + "FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`));\n");

            database.execSQL("INSERT INTO config_server_new (address, regionId, configServerId)"
                    + " SELECT address, regionId, configServerId FROM config_server");

            database.execSQL("DROP TABLE config_server");

            database.execSQL("ALTER TABLE config_server_new RENAME TO config_server");

            // Dropping the old table also dropped its index, so the index is recreated on the
            // renamed table.
            database.execSQL("CREATE INDEX index_config_server_regionId ON config_server(regionId)");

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
    /**
     * key_group is recreated keyed by clientId instead of regionId, so all prior rows are
     * discarded.
     */
    public static final SchemaMigration MIGRATION_5_6 = new SchemaMigration(5, 6) {
        @Override
        public void migrate(SupportDatabase database) {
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
     * Repeats the rebuild of config_server and dynamic_ips so their foreign keys gain ON UPDATE
     * and ON DELETE CASCADE. The same index name can be reused because the drop removed the
     * earlier index.
     */
    public static final SchemaMigration MIGRATION_6_7 = new SchemaMigration(6, 7) {
        @Override
        public void migrate(SupportDatabase database) {
            database.execSQL("CREATE TABLE config_server_new (\n"
                    + "`address` TEXT, \n"
                    + "`regionId` INTEGER NOT NULL, \n"
                    + "`configServerId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n"
                    + "FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE);\n");

            database.execSQL("INSERT INTO config_server_new (address, regionId, configServerId)"
                    + " SELECT address, regionId, configServerId FROM config_server");

            database.execSQL("DROP TABLE config_server");

            database.execSQL("ALTER TABLE config_server_new RENAME TO config_server");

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

            database.execSQL("INSERT INTO dynamic_ips_new (protocol, ipAddress, port, ipType,"
                    + " regionId, expirationDate, id) SELECT protocol, ipAddress, port, ipType, regionId, expirationDate, id FROM dynamic_ips");

            database.execSQL("DROP TABLE dynamic_ips");

            database.execSQL("ALTER TABLE dynamic_ips_new RENAME TO dynamic_ips");
        }
    };
}
