/*
 * Implements the app's Room database over seven tables. createOpenHelper builds an SQLite open
 * helper whose callback creates the version 6 schema, drops it, turns on foreign keys and starts
 * the invalidation tracker when the database opens, and checks each table's layout against the
 * expected layout. TABLE_NAMES drives both dropping and clearing, while createInvalidationTracker
 * lists the same seven names separately. Each DAO getter builds its implementation once on first
 * use and publishes it through a volatile field under double-checked locking on this instance, so
 * every caller shares the same DAO object.
 */
package com.selralor.eclipsevpn.database;

import android.content.Context;

import app.dao.ConfigServerDao;
import app.dao.ConfigServerDaoImpl;
import app.dao.DynamicIpDao;
import app.dao.DynamicIpDaoImpl;
import app.dao.EndpointDao;
import app.dao.KeyGroupDaoImpl;
import app.dao.EndpointDetailsDao;
import app.dao.EndpointDetailsDaoImpl;
import app.dao.RegionDetailsDao;
import app.dao.RegionDetailsDaoImpl;
import app.dao.RegionDisplayNameDao;
import app.dao.RegionDisplayNameDao2;
import app.dao.RegionDisplayNameDaoImpl;
import app.dao.RegionDisplayNameDao2Impl;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each DAO field starts null and is filled by its matching getter on first call, with this
 * database passed to the implementation's constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDatabase_Impl extends RoomDatabase {
  // Volatile so that a thread reading it on the unlocked fast path of getRouteDao sees a fully
  // built object once another thread has assigned it inside the synchronized block.
  public volatile RegionDetailsDao _routeDao;

  public volatile EndpointDetailsDao _logDao;

  public volatile ConfigServerDao _accountDao;

  // Holds the KeyGroupDaoImpl built in getProfileDao, stored under the declared EndpointDao type.
  public volatile EndpointDao _profileDao;

  public volatile DynamicIpDao _serverDao;

  public volatile RegionDisplayNameDao _statsDao;

  public volatile RegionDisplayNameDao2 _settingsDao;

  // The config supplies the context, the database file name and the SQLite helper factory. The
  // callback is built before the context is checked.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Schema version 6
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      // Creates all tables and stores the identity hash
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // RegionDetails is the parent table: config_server, endpoint_details, dynamic_ips and
        // region_display_name all reference its uid. Each CREATE uses IF NOT EXISTS, so running it
        // against tables that already exist leaves them untouched.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RegionDetails` (`uid` INTEGER NOT NULL, `last_certificate_changed` INTEGER NOT NULL, `last_ovpn_template_changed` INTEGER NOT NULL, `flag_key` TEXT, `user_agent` TEXT, `active` INTEGER NOT NULL, `ovpnFileServerCert` TEXT, PRIMARY KEY(`uid`))");
        // With foreign keys on, NO ACTION means a region that still has config_server rows can't
        // be deleted or have its uid changed. The rows are not cascaded.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `config_server` (`configServerId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `regionId` INTEGER NOT NULL, `address` TEXT, FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // This is the only index in the schema, and onValidateSchema expects it by this exact
        // name. Dropping or renaming it here makes validation fail on the next open.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_config_server_regionId` ON `config_server` (`regionId`)");
        // The composite key allows at most one endpoint per protocol per region. CASCADE removes
        // or renumbers these rows when their region's uid is deleted or updated.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `endpoint_details` (`destination` TEXT, `port` INTEGER NOT NULL, `misc_information` TEXT, `protocol` TEXT NOT NULL, `regionId` INTEGER NOT NULL, PRIMARY KEY(`regionId`, `protocol`), FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // key_group is keyed by the text clientId and has no foreign keys, so its rows don't
        // depend on any region.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `key_group` (`clientId` TEXT NOT NULL, `privateKey` TEXT, `publicCert` TEXT, `caCert` TEXT, `tlsKey` TEXT, PRIMARY KEY(`clientId`))");
        // Like config_server, this table uses NO ACTION on its region reference, so dynamic IP
        // rows block deleting their region.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dynamic_ips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ipAddress` TEXT, `expirationDate` INTEGER NOT NULL, `ipType` TEXT, `port` INTEGER NOT NULL, `protocol` TEXT, `regionId` INTEGER NOT NULL, FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Holds one name per region and languageKey pair, and the rows cascade with their region.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `region_display_name` (`regionId` INTEGER NOT NULL, `languageKey` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`regionId`, `languageKey`), FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // The single column is also the primary key, so inserting the same indicator twice breaks
        // the key constraint.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `server_name_indicators` (`serverNameIndicator` TEXT NOT NULL, PRIMARY KEY(`serverNameIndicator`))");
        // room_master_table is not in TABLE_NAMES, so dropAllTables and clearAllTables leave it
        // alone. INSERT OR REPLACE on the fixed id keeps it at one row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash string passed to the RoomOpenHelper constructor below. Changing
        // a table here means changing both hashes and the version together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '527204907dc00789199356ba9b72b7a6')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Iterates TABLE_NAMES, so a table created above but left out of that array would survive
        // a drop.
        for (String _table : TABLE_NAMES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
      }

      // Left empty because all table creation happens in createAllTables.
      @Override
      public void onCreate(final SupportSQLiteDatabase _db) {
      }

      // Foreign keys are enforced on every open, and the invalidation tracker is set up on it.
      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // In SQLite the foreign_keys setting belongs to each connection and is off by default.
        // Without it, none of the CASCADE or NO ACTION rules above would be applied.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Runs before any migration step. This schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected table layouts with the ones found in the database
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // The map capacity matches the table's seven columns. Each Column takes the name, the
        // declared type, a not-null flag, the 1-based primary key position (0 when the column is
        // not in the key), the default value and a source marker.
        final HashMap<String, TableInfo.Column> _columnsRegionDetails = new HashMap<String, TableInfo.Column>(7);
        _columnsRegionDetails.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsRegionDetails.put("last_certificate_changed", new TableInfo.Column("last_certificate_changed", "INTEGER", true, 0, null, 1));
        _columnsRegionDetails.put("last_ovpn_template_changed", new TableInfo.Column("last_ovpn_template_changed", "INTEGER", true, 0, null, 1));
        _columnsRegionDetails.put("flag_key", new TableInfo.Column("flag_key", "TEXT", false, 0, null, 1));
        _columnsRegionDetails.put("user_agent", new TableInfo.Column("user_agent", "TEXT", false, 0, null, 1));
        _columnsRegionDetails.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, 1));
        _columnsRegionDetails.put("ovpnFileServerCert", new TableInfo.Column("ovpnFileServerCert", "TEXT", false, 0, null, 1));
        // RegionDetails references no other table and has no index, so both sets stay empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysRegionDetails = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRegionDetails = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRegionDetails = new TableInfo("RegionDetails", _columnsRegionDetails, _foreignKeysRegionDetails, _indicesRegionDetails);
        // Reads the columns, foreign keys and indices of the table as it exists on disk. equals
        // then compares them with the expected layout built above.
        final TableInfo _existingRegionDetails = TableInfo.read(_db, "RegionDetails");
        if (!_infoRegionDetails.equals(_existingRegionDetails)) {
          // Returns at the first mismatch, so tables later in the sequence go unchecked. The
          // message names the table and entity, followed by the expected and found layouts.
          return new RoomOpenHelper.ValidationResult(false, "RegionDetails(com.selralor.eclipsevpn.database.RegionDetailsEntity).\n"
                  + " Expected:\n" + _infoRegionDetails + "\n"
                  + " Found:\n" + _existingRegionDetails);
        }
        final HashMap<String, TableInfo.Column> _columnsConfigServer = new HashMap<String, TableInfo.Column>(3);
        _columnsConfigServer.put("configServerId", new TableInfo.Column("configServerId", "INTEGER", true, 1, null, 1));
        _columnsConfigServer.put("regionId", new TableInfo.Column("regionId", "INTEGER", true, 0, null, 1));
        _columnsConfigServer.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfigServer = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are the referenced table, the delete action, the update action,
        // the local columns and the referenced columns. These must match the FOREIGN KEY clause in
        // createAllTables.
        _foreignKeysConfigServer.add(new TableInfo.ForeignKey("RegionDetails", "NO ACTION", "NO ACTION", Arrays.asList("regionId"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesConfigServer = new HashSet<TableInfo.Index>(1);
        // A non-unique, ascending index on regionId, matching the CREATE INDEX statement in
        // createAllTables.
        _indicesConfigServer.add(new TableInfo.Index("index_config_server_regionId", false, Arrays.asList("regionId"), Arrays.asList("ASC")));
        final TableInfo _infoConfigServer = new TableInfo("config_server", _columnsConfigServer, _foreignKeysConfigServer, _indicesConfigServer);
        final TableInfo _existingConfigServer = TableInfo.read(_db, "config_server");
        if (!_infoConfigServer.equals(_existingConfigServer)) {
          return new RoomOpenHelper.ValidationResult(false, "config_server(com.selralor.eclipsevpn.database.ConfigServerEntity).\n"
                  + " Expected:\n" + _infoConfigServer + "\n"
                  + " Found:\n" + _existingConfigServer);
        }
        final HashMap<String, TableInfo.Column> _columnsEndpointDetails = new HashMap<String, TableInfo.Column>(5);
        _columnsEndpointDetails.put("destination", new TableInfo.Column("destination", "TEXT", false, 0, null, 1));
        _columnsEndpointDetails.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, 1));
        _columnsEndpointDetails.put("misc_information", new TableInfo.Column("misc_information", "TEXT", false, 0, null, 1));
        // The key positions follow PRIMARY KEY(regionId, protocol): regionId is position 1 and
        // protocol is position 2. Swapping them here, or in the CREATE statement, would make
        // validation fail.
        _columnsEndpointDetails.put("protocol", new TableInfo.Column("protocol", "TEXT", true, 2, null, 1));
        _columnsEndpointDetails.put("regionId", new TableInfo.Column("regionId", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEndpointDetails = new HashSet<TableInfo.ForeignKey>(1);
        // CASCADE on both delete and update, unlike the NO ACTION set on config_server and
        // dynamic_ips.
        _foreignKeysEndpointDetails.add(new TableInfo.ForeignKey("RegionDetails", "CASCADE", "CASCADE", Arrays.asList("regionId"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesEndpointDetails = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEndpointDetails = new TableInfo("endpoint_details", _columnsEndpointDetails, _foreignKeysEndpointDetails, _indicesEndpointDetails);
        final TableInfo _existingEndpointDetails = TableInfo.read(_db, "endpoint_details");
        if (!_infoEndpointDetails.equals(_existingEndpointDetails)) {
          return new RoomOpenHelper.ValidationResult(false, "endpoint_details(com.selralor.eclipsevpn.database.EndpointEntity).\n"
                  + " Expected:\n" + _infoEndpointDetails + "\n"
                  + " Found:\n" + _existingEndpointDetails);
        }
        final HashMap<String, TableInfo.Column> _columnsKeyGroup = new HashMap<String, TableInfo.Column>(5);
        // clientId is the sole key column (position 1) and the only non-null column in key_group.
        _columnsKeyGroup.put("clientId", new TableInfo.Column("clientId", "TEXT", true, 1, null, 1));
        _columnsKeyGroup.put("privateKey", new TableInfo.Column("privateKey", "TEXT", false, 0, null, 1));
        _columnsKeyGroup.put("publicCert", new TableInfo.Column("publicCert", "TEXT", false, 0, null, 1));
        _columnsKeyGroup.put("caCert", new TableInfo.Column("caCert", "TEXT", false, 0, null, 1));
        _columnsKeyGroup.put("tlsKey", new TableInfo.Column("tlsKey", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKeyGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKeyGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKeyGroup = new TableInfo("key_group", _columnsKeyGroup, _foreignKeysKeyGroup, _indicesKeyGroup);
        final TableInfo _existingKeyGroup = TableInfo.read(_db, "key_group");
        if (!_infoKeyGroup.equals(_existingKeyGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "key_group(com.selralor.eclipsevpn.database.KeyGroupEntity).\n"
                  + " Expected:\n" + _infoKeyGroup + "\n"
                  + " Found:\n" + _existingKeyGroup);
        }
        final HashMap<String, TableInfo.Column> _columnsDynamicIps = new HashMap<String, TableInfo.Column>(7);
        // Only id carries a key position. regionId is marked not null but is not part of the key.
        _columnsDynamicIps.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDynamicIps.put("ipAddress", new TableInfo.Column("ipAddress", "TEXT", false, 0, null, 1));
        _columnsDynamicIps.put("expirationDate", new TableInfo.Column("expirationDate", "INTEGER", true, 0, null, 1));
        _columnsDynamicIps.put("ipType", new TableInfo.Column("ipType", "TEXT", false, 0, null, 1));
        _columnsDynamicIps.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, 1));
        _columnsDynamicIps.put("protocol", new TableInfo.Column("protocol", "TEXT", false, 0, null, 1));
        _columnsDynamicIps.put("regionId", new TableInfo.Column("regionId", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDynamicIps = new HashSet<TableInfo.ForeignKey>(1);
        // The expected key is NO ACTION for both delete and update, the same as config_server's.
        _foreignKeysDynamicIps.add(new TableInfo.ForeignKey("RegionDetails", "NO ACTION", "NO ACTION", Arrays.asList("regionId"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesDynamicIps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDynamicIps = new TableInfo("dynamic_ips", _columnsDynamicIps, _foreignKeysDynamicIps, _indicesDynamicIps);
        final TableInfo _existingDynamicIps = TableInfo.read(_db, "dynamic_ips");
        if (!_infoDynamicIps.equals(_existingDynamicIps)) {
          return new RoomOpenHelper.ValidationResult(false, "dynamic_ips(com.selralor.eclipsevpn.database.DynamicIpEntity).\n"
                  + " Expected:\n" + _infoDynamicIps + "\n"
                  + " Found:\n" + _existingDynamicIps);
        }
        final HashMap<String, TableInfo.Column> _columnsRegionDisplayName = new HashMap<String, TableInfo.Column>(3);
        _columnsRegionDisplayName.put("regionId", new TableInfo.Column("regionId", "INTEGER", true, 1, null, 1));
        // regionId and languageKey take positions 1 and 2, in the order of the composite key in
        // the CREATE statement.
        _columnsRegionDisplayName.put("languageKey", new TableInfo.Column("languageKey", "TEXT", true, 2, null, 1));
        _columnsRegionDisplayName.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRegionDisplayName = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysRegionDisplayName.add(new TableInfo.ForeignKey("RegionDetails", "CASCADE", "CASCADE", Arrays.asList("regionId"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesRegionDisplayName = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRegionDisplayName = new TableInfo("region_display_name", _columnsRegionDisplayName, _foreignKeysRegionDisplayName, _indicesRegionDisplayName);
        final TableInfo _existingRegionDisplayName = TableInfo.read(_db, "region_display_name");
        if (!_infoRegionDisplayName.equals(_existingRegionDisplayName)) {
          return new RoomOpenHelper.ValidationResult(false, "region_display_name(com.selralor.eclipsevpn.database.RegionDisplayNameEntity).\n"
                  + " Expected:\n" + _infoRegionDisplayName + "\n"
                  + " Found:\n" + _existingRegionDisplayName);
        }
        final HashMap<String, TableInfo.Column> _columnsServerNameIndicators = new HashMap<String, TableInfo.Column>(1);
        // One column, marked not null and at key position 1. No foreign keys or indices are
        // expected.
        _columnsServerNameIndicators.put("serverNameIndicator", new TableInfo.Column("serverNameIndicator", "TEXT", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerNameIndicators = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerNameIndicators = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServerNameIndicators = new TableInfo("server_name_indicators", _columnsServerNameIndicators, _foreignKeysServerNameIndicators, _indicesServerNameIndicators);
        final TableInfo _existingServerNameIndicators = TableInfo.read(_db, "server_name_indicators");
        if (!_infoServerNameIndicators.equals(_existingServerNameIndicators)) {
          return new RoomOpenHelper.ValidationResult(false, "server_name_indicators(com.selralor.eclipsevpn.database.ServerNameIndicatorsEntity).\n"
                  + " Expected:\n" + _infoServerNameIndicators + "\n"
                  + " Found:\n" + _existingServerNameIndicators);
        }
        // Reached only when all seven tables match their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "527204907dc00789199356ba9b72b7a6", "fd17c6a4733c58797315ffa87b2ce518");
    // The two strings passed with the delegate are the identity hashes that the helper compares
    // with the value stored in room_master_table.
    final Context _context = config.context;
    final String _name = config.name;
    // Fails fast when the config has no context, because the helper configuration builder needs
    // one.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    // The helper factory from the config builds the helper with this name and the callback above.
    // The callback's methods run when a database is later obtained from the helper.
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build());
  }

  // The order puts the parent table first. createInvalidationTracker repeats these names on its
  // own, so a new table has to be added in both places.
  public static final String[] TABLE_NAMES = {"RegionDetails", "config_server", "endpoint_details", "key_group", "dynamic_ips", "region_display_name", "server_name_indicators"};

  // Empties every table in one transaction; foreign keys are checked only at its end.
  @Override
  public void clearAllTables() {
    // Inherited guard, called before the writable database is opened.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deferring is required because RegionDetails is deleted first while config_server and
      // dynamic_ips rows still reference it under NO ACTION. With the check deferred to commit,
      // every table is empty by then and the check passes.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      for (String _table : TABLE_NAMES) {
        // Each table is deleted whole, in TABLE_NAMES order. The order only works because of the
        // deferral above.
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      // If any DELETE throws, this line is skipped, so endTransaction in the finally block rolls
      // back every deletion.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when a caller's own transaction
      // is still open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names repeat TABLE_NAMES one by one, so observers are told about changes to each of
    // the seven tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "RegionDetails","config_server","endpoint_details","key_group","dynamic_ips","region_display_name","server_name_indicators");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO type maps to an empty list, meaning none of them needs a type converter.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RegionDetailsDao.class, Collections.emptyList());
    _typeConvertersMap.put(EndpointDetailsDao.class, Collections.emptyList());
    _typeConvertersMap.put(ConfigServerDao.class, Collections.emptyList());
    _typeConvertersMap.put(EndpointDao.class, Collections.emptyList());
    _typeConvertersMap.put(DynamicIpDao.class, Collections.emptyList());
    _typeConvertersMap.put(RegionDisplayNameDao.class, Collections.emptyList());
    _typeConvertersMap.put(RegionDisplayNameDao2.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are required, so the set is returned empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are supplied.
    return Arrays.asList();
  }

  @Override
  public RegionDetailsDao getRouteDao() {
    // Fast path without a lock once the DAO exists. The check is repeated inside the lock, so two
    // threads racing on the first call create only one instance.
    if (_routeDao != null) {
      return _routeDao;
    } else {
      synchronized(this) {
        if(_routeDao == null) {
          _routeDao = new RegionDetailsDaoImpl(this);
        }
        return _routeDao;
      }
    }
  }

  @Override
  public EndpointDetailsDao getLogDao() {
    // Same double-checked pattern as getRouteDao, building an EndpointDetailsDaoImpl.
    if (_logDao != null) {
      return _logDao;
    } else {
      synchronized(this) {
        if(_logDao == null) {
          _logDao = new EndpointDetailsDaoImpl(this);
        }
        return _logDao;
      }
    }
  }

  @Override
  public ConfigServerDao getAccountDao() {
    // Same pattern, building a ConfigServerDaoImpl on first call.
    if (_accountDao != null) {
      return _accountDao;
    } else {
      synchronized(this) {
        if(_accountDao == null) {
          _accountDao = new ConfigServerDaoImpl(this);
        }
        return _accountDao;
      }
    }
  }

  @Override
  public EndpointDao getProfileDao() {
    if (_profileDao != null) {
      return _profileDao;
    } else {
      synchronized(this) {
        if(_profileDao == null) {
          // A KeyGroupDaoImpl is built here and returned as the EndpointDao.
          _profileDao = new KeyGroupDaoImpl(this);
        }
        return _profileDao;
      }
    }
  }

  @Override
  public DynamicIpDao getServerDao() {
    if (_serverDao != null) {
      return _serverDao;
    } else {
      synchronized(this) {
        if(_serverDao == null) {
          // Same pattern, building a DynamicIpDaoImpl on first call.
          _serverDao = new DynamicIpDaoImpl(this);
        }
        return _serverDao;
      }
    }
  }

  @Override
  public RegionDisplayNameDao getStatsDao() {
    if (_statsDao != null) {
      return _statsDao;
    } else {
      synchronized(this) {
        if(_statsDao == null) {
          // Same pattern, building a RegionDisplayNameDaoImpl on first call.
          _statsDao = new RegionDisplayNameDaoImpl(this);
        }
        return _statsDao;
      }
    }
  }

  @Override
  public RegionDisplayNameDao2 getSettingsDao() {
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        if(_settingsDao == null) {
          // Same pattern, building a RegionDisplayNameDao2Impl on first call.
          _settingsDao = new RegionDisplayNameDao2Impl(this);
        }
        return _settingsDao;
      }
    }
  }
}
