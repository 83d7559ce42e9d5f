package com.selralor.eclipsevpn.database;

import android.content.Context;

import app.dao.ConfigServerDao;
import dao.ConfigServerDao_Impl;
import app.dao.DynamicIpDao;
import dao.DynamicIpDao_Impl;
import app.dao.EndpointDao;
import dao.EndpointDao_Impl;
import app.dao.EndpointDetailsDao;
import dao.EndpointDetailsDao_Impl;
import app.dao.RegionDetailsDao;
import dao.RegionDetailsDao_Impl;
import app.dao.RegionDisplayNameDao;
import app.dao.RegionDisplayNameDao2;
import dao.RegionDisplayNameDao_Impl;
import app.async.m_2;
import app.async.s_2;
import h1.d_2;
import persistence.RegionDisplayNameDao2_Impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database with seven tables at schema version 6. The CREATE statements, the layout check and the
 * table name list further down must all describe the same tables.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDatabase_Impl extends RoomDatabase {
  // These fields are volatile so that the unlocked null check in each getter sees a fully built
  // DAO. Without volatile, another thread could see the reference before the object behind it is
  // ready.
  public volatile RegionDetailsDao _routeDao;

  public volatile EndpointDetailsDao _logDao;

  public volatile ConfigServerDao _accountDao;

  public volatile EndpointDao _profileDao;

  public volatile DynamicIpDao _serverDao;

  public volatile RegionDisplayNameDao _statsDao;

  public volatile RegionDisplayNameDao2 _settingsDao;

  // Builds the open callback, then hands it to the helper. A null context throws
  // IllegalArgumentException before any helper is created.
  @Override
  public j1.b_2 d(final f1.g_2 config) {
    // Schema version 6
    final s_2 _openCallback = new s_2(config, new s_2.a_2(6) {
      // Creates all tables and stores the identity hash
      @Override
      public void a(final j1.a_2 _db) {
        // uid is the only key of RegionDetails. The other tables' regionId columns refer to it.
        _db.j("CREATE TABLE IF NOT EXISTS `RegionDetails` (`uid` INTEGER NOT NULL, `last_certificate_changed` INTEGER NOT NULL, `last_ovpn_template_changed` INTEGER NOT NULL, `flag_key` TEXT, `user_agent` TEXT, `active` INTEGER NOT NULL, `ovpnFileServerCert` TEXT, PRIMARY KEY(`uid`))");
        // With NO ACTION, when foreign keys are enforced, a RegionDetails row that a config_server
        // row still points to cannot be deleted or have its uid changed.
        _db.j("CREATE TABLE IF NOT EXISTS `config_server` (`configServerId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `regionId` INTEGER NOT NULL, `address` TEXT, FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Without this index, finding the config_server rows for a region, or checking references
        // when a region changes, scans the whole table. The check below expects this exact name.
        _db.j("CREATE INDEX IF NOT EXISTS `index_config_server_regionId` ON `config_server` (`regionId`)");
        // Deleting a region deletes its endpoint rows, and changing its uid updates them. The
        // composite key allows one row per region per protocol.
        _db.j("CREATE TABLE IF NOT EXISTS `endpoint_details` (`destination` TEXT, `port` INTEGER NOT NULL, `misc_information` TEXT, `protocol` TEXT NOT NULL, `regionId` INTEGER NOT NULL, PRIMARY KEY(`regionId`, `protocol`), FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // key_group has no foreign key, so its rows stay when regions are removed.
        _db.j("CREATE TABLE IF NOT EXISTS `key_group` (`clientId` TEXT NOT NULL, `privateKey` TEXT, `publicCert` TEXT, `caCert` TEXT, `tlsKey` TEXT, PRIMARY KEY(`clientId`))");
        _db.j("CREATE TABLE IF NOT EXISTS `dynamic_ips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ipAddress` TEXT, `expirationDate` INTEGER NOT NULL, `ipType` TEXT, `port` INTEGER NOT NULL, `protocol` TEXT, `regionId` INTEGER NOT NULL, FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // One display name per region per language. Rows follow their region on delete and update
        // through CASCADE.
        _db.j("CREATE TABLE IF NOT EXISTS `region_display_name` (`regionId` INTEGER NOT NULL, `languageKey` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`regionId`, `languageKey`), FOREIGN KEY(`regionId`) REFERENCES `RegionDetails`(`uid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.j("CREATE TABLE IF NOT EXISTS `server_name_indicators` (`serverNameIndicator` TEXT NOT NULL, PRIMARY KEY(`serverNameIndicator`))");
        _db.j("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash string passed to the s_2 constructor below. Changing
        // a table here means changing both hashes and the version together.
        _db.j("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '527204907dc00789199356ba9b72b7a6')");
      }

      // Compares the expected table layouts with the ones found in the database
      @Override
      public s_2.b_2 b(final j1.a_2 _db) {
        // Each entry must mirror the CREATE statement for RegionDetails: name, type, NOT NULL and
        // key position. Any difference makes the check below fail and stops the open with both
        // layouts in the message.
        final HashMap<String, d_2.a_2> _columnsRegionDetails = new HashMap<String, d_2.a_2>(7);
        _columnsRegionDetails.put("uid", new d_2.a_2("uid", "INTEGER", true, 1, null, 1));
        _columnsRegionDetails.put("last_certificate_changed", new d_2.a_2("last_certificate_changed", "INTEGER", true, 0, null, 1));
        _columnsRegionDetails.put("last_ovpn_template_changed", new d_2.a_2("last_ovpn_template_changed", "INTEGER", true, 0, null, 1));
        _columnsRegionDetails.put("flag_key", new d_2.a_2("flag_key", "TEXT", false, 0, null, 1));
        _columnsRegionDetails.put("user_agent", new d_2.a_2("user_agent", "TEXT", false, 0, null, 1));
        _columnsRegionDetails.put("active", new d_2.a_2("active", "INTEGER", true, 0, null, 1));
        _columnsRegionDetails.put("ovpnFileServerCert", new d_2.a_2("ovpnFileServerCert", "TEXT", false, 0, null, 1));
        final HashSet<d_2.b_2> _foreignKeysRegionDetails = new HashSet<d_2.b_2>(0);
        final HashSet<d_2.d_3> _indicesRegionDetails = new HashSet<d_2.d_3>(0);
        final d_2 _infoRegionDetails = new d_2("RegionDetails", _columnsRegionDetails, _foreignKeysRegionDetails, _indicesRegionDetails);
        final d_2 _existingRegionDetails = d_2.a(_db, "RegionDetails");
        // The first table that differs ends the check. Tables after it are not examined for that
        // open.
        if (!_infoRegionDetails.equals(_existingRegionDetails)) {
          return new s_2.b_2(false, "RegionDetails(com.selralor.eclipsevpn.database.RegionDetailsEntity).\n"
                  + " Expected:\n" + _infoRegionDetails + "\n"
                  + " Found:\n" + _existingRegionDetails);
        }
        final HashMap<String, d_2.a_2> _columnsConfigServer = new HashMap<String, d_2.a_2>(3);
        _columnsConfigServer.put("configServerId", new d_2.a_2("configServerId", "INTEGER", true, 1, null, 1));
        _columnsConfigServer.put("regionId", new d_2.a_2("regionId", "INTEGER", true, 0, null, 1));
        _columnsConfigServer.put("address", new d_2.a_2("address", "TEXT", false, 0, null, 1));
        final HashSet<d_2.b_2> _foreignKeysConfigServer = new HashSet<d_2.b_2>(1);
        // The two NO ACTION strings must match the ON UPDATE and ON DELETE clauses in the CREATE
        // statement, or the check fails.
        _foreignKeysConfigServer.add(new d_2.b_2("RegionDetails", "NO ACTION", "NO ACTION", Arrays.asList("regionId"), Arrays.asList("uid")));
        final HashSet<d_2.d_3> _indicesConfigServer = new HashSet<d_2.d_3>(1);
        // Name, non-unique flag, column and ASC order must match the CREATE INDEX statement.
        _indicesConfigServer.add(new d_2.d_3("index_config_server_regionId", false, Arrays.asList("regionId"), Arrays.asList("ASC")));
        final d_2 _infoConfigServer = new d_2("config_server", _columnsConfigServer, _foreignKeysConfigServer, _indicesConfigServer);
        final d_2 _existingConfigServer = d_2.a(_db, "config_server");
        if (!_infoConfigServer.equals(_existingConfigServer)) {
          return new s_2.b_2(false, "config_server(com.selralor.eclipsevpn.database.ConfigServerEntity).\n"
                  + " Expected:\n" + _infoConfigServer + "\n"
                  + " Found:\n" + _existingConfigServer);
        }
        final HashMap<String, d_2.a_2> _columnsEndpointDetails = new HashMap<String, d_2.a_2>(5);
        _columnsEndpointDetails.put("destination", new d_2.a_2("destination", "TEXT", false, 0, null, 1));
        _columnsEndpointDetails.put("port", new d_2.a_2("port", "INTEGER", true, 0, null, 1));
        _columnsEndpointDetails.put("misc_information", new d_2.a_2("misc_information", "TEXT", false, 0, null, 1));
        // protocol is 2 and regionId is 1 because they follow the order in PRIMARY KEY(`regionId`,
        // `protocol`), not the column order of the CREATE statement.
        _columnsEndpointDetails.put("protocol", new d_2.a_2("protocol", "TEXT", true, 2, null, 1));
        _columnsEndpointDetails.put("regionId", new d_2.a_2("regionId", "INTEGER", true, 1, null, 1));
        final HashSet<d_2.b_2> _foreignKeysEndpointDetails = new HashSet<d_2.b_2>(1);
        // Both CASCADE values must match the endpoint_details CREATE statement.
        _foreignKeysEndpointDetails.add(new d_2.b_2("RegionDetails", "CASCADE", "CASCADE", Arrays.asList("regionId"), Arrays.asList("uid")));
        final HashSet<d_2.d_3> _indicesEndpointDetails = new HashSet<d_2.d_3>(0);
        final d_2 _infoEndpointDetails = new d_2("endpoint_details", _columnsEndpointDetails, _foreignKeysEndpointDetails, _indicesEndpointDetails);
        final d_2 _existingEndpointDetails = d_2.a(_db, "endpoint_details");
        if (!_infoEndpointDetails.equals(_existingEndpointDetails)) {
          return new s_2.b_2(false, "endpoint_details(com.selralor.eclipsevpn.database.EndpointEntity).\n"
                  + " Expected:\n" + _infoEndpointDetails + "\n"
                  + " Found:\n" + _existingEndpointDetails);
        }
        final HashMap<String, d_2.a_2> _columnsKeyGroup = new HashMap<String, d_2.a_2>(5);
        _columnsKeyGroup.put("clientId", new d_2.a_2("clientId", "TEXT", true, 1, null, 1));
        _columnsKeyGroup.put("privateKey", new d_2.a_2("privateKey", "TEXT", false, 0, null, 1));
        _columnsKeyGroup.put("publicCert", new d_2.a_2("publicCert", "TEXT", false, 0, null, 1));
        _columnsKeyGroup.put("caCert", new d_2.a_2("caCert", "TEXT", false, 0, null, 1));
        _columnsKeyGroup.put("tlsKey", new d_2.a_2("tlsKey", "TEXT", false, 0, null, 1));
        final HashSet<d_2.b_2> _foreignKeysKeyGroup = new HashSet<d_2.b_2>(0);
        final HashSet<d_2.d_3> _indicesKeyGroup = new HashSet<d_2.d_3>(0);
        final d_2 _infoKeyGroup = new d_2("key_group", _columnsKeyGroup, _foreignKeysKeyGroup, _indicesKeyGroup);
        final d_2 _existingKeyGroup = d_2.a(_db, "key_group");
        if (!_infoKeyGroup.equals(_existingKeyGroup)) {
          return new s_2.b_2(false, "key_group(com.selralor.eclipsevpn.database.KeyGroupEntity).\n"
                  + " Expected:\n" + _infoKeyGroup + "\n"
                  + " Found:\n" + _existingKeyGroup);
        }
        // dynamic_ips has a foreign key but no index entry, which matches its CREATE statement.
        // Adding an index in SQL means adding it here too.
        final HashMap<String, d_2.a_2> _columnsDynamicIps = new HashMap<String, d_2.a_2>(7);
        _columnsDynamicIps.put("id", new d_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsDynamicIps.put("ipAddress", new d_2.a_2("ipAddress", "TEXT", false, 0, null, 1));
        _columnsDynamicIps.put("expirationDate", new d_2.a_2("expirationDate", "INTEGER", true, 0, null, 1));
        _columnsDynamicIps.put("ipType", new d_2.a_2("ipType", "TEXT", false, 0, null, 1));
        _columnsDynamicIps.put("port", new d_2.a_2("port", "INTEGER", true, 0, null, 1));
        _columnsDynamicIps.put("protocol", new d_2.a_2("protocol", "TEXT", false, 0, null, 1));
        _columnsDynamicIps.put("regionId", new d_2.a_2("regionId", "INTEGER", true, 0, null, 1));
        final HashSet<d_2.b_2> _foreignKeysDynamicIps = new HashSet<d_2.b_2>(1);
        _foreignKeysDynamicIps.add(new d_2.b_2("RegionDetails", "NO ACTION", "NO ACTION", Arrays.asList("regionId"), Arrays.asList("uid")));
        final HashSet<d_2.d_3> _indicesDynamicIps = new HashSet<d_2.d_3>(0);
        final d_2 _infoDynamicIps = new d_2("dynamic_ips", _columnsDynamicIps, _foreignKeysDynamicIps, _indicesDynamicIps);
        final d_2 _existingDynamicIps = d_2.a(_db, "dynamic_ips");
        if (!_infoDynamicIps.equals(_existingDynamicIps)) {
          return new s_2.b_2(false, "dynamic_ips(com.selralor.eclipsevpn.database.DynamicIpEntity).\n"
                  + " Expected:\n" + _infoDynamicIps + "\n"
                  + " Found:\n" + _existingDynamicIps);
        }
        final HashMap<String, d_2.a_2> _columnsRegionDisplayName = new HashMap<String, d_2.a_2>(3);
        // As with endpoint_details, the key positions 1 and 2 follow PRIMARY KEY(`regionId`,
        // `languageKey`).
        _columnsRegionDisplayName.put("regionId", new d_2.a_2("regionId", "INTEGER", true, 1, null, 1));
        _columnsRegionDisplayName.put("languageKey", new d_2.a_2("languageKey", "TEXT", true, 2, null, 1));
        _columnsRegionDisplayName.put("name", new d_2.a_2("name", "TEXT", true, 0, null, 1));
        final HashSet<d_2.b_2> _foreignKeysRegionDisplayName = new HashSet<d_2.b_2>(1);
        _foreignKeysRegionDisplayName.add(new d_2.b_2("RegionDetails", "CASCADE", "CASCADE", Arrays.asList("regionId"), Arrays.asList("uid")));
        final HashSet<d_2.d_3> _indicesRegionDisplayName = new HashSet<d_2.d_3>(0);
        final d_2 _infoRegionDisplayName = new d_2("region_display_name", _columnsRegionDisplayName, _foreignKeysRegionDisplayName, _indicesRegionDisplayName);
        final d_2 _existingRegionDisplayName = d_2.a(_db, "region_display_name");
        if (!_infoRegionDisplayName.equals(_existingRegionDisplayName)) {
          return new s_2.b_2(false, "region_display_name(com.selralor.eclipsevpn.database.RegionDisplayNameEntity).\n"
                  + " Expected:\n" + _infoRegionDisplayName + "\n"
                  + " Found:\n" + _existingRegionDisplayName);
        }
        final HashMap<String, d_2.a_2> _columnsServerNameIndicators = new HashMap<String, d_2.a_2>(1);
        _columnsServerNameIndicators.put("serverNameIndicator", new d_2.a_2("serverNameIndicator", "TEXT", true, 1, null, 1));
        final HashSet<d_2.b_2> _foreignKeysServerNameIndicators = new HashSet<d_2.b_2>(0);
        final HashSet<d_2.d_3> _indicesServerNameIndicators = new HashSet<d_2.d_3>(0);
        final d_2 _infoServerNameIndicators = new d_2("server_name_indicators", _columnsServerNameIndicators, _foreignKeysServerNameIndicators, _indicesServerNameIndicators);
        final d_2 _existingServerNameIndicators = d_2.a(_db, "server_name_indicators");
        if (!_infoServerNameIndicators.equals(_existingServerNameIndicators)) {
          return new s_2.b_2(false, "server_name_indicators(com.selralor.eclipsevpn.database.ServerNameIndicatorsEntity).\n"
                  + " Expected:\n" + _infoServerNameIndicators + "\n"
                  + " Found:\n" + _existingServerNameIndicators);
        }
        // Reached only when all seven tables match. Tables beyond these seven are never checked.
        return new s_2.b_2(true, null);
      }
    }, "527204907dc00789199356ba9b72b7a6", "fd17c6a4733c58797315ffa87b2ce518");
    final Context _context = config.b;
    final String _name = config.c;
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    return new k1.b_2(_context, _name, _openCallback, false);
  }

  @Override
  public m_2 c() {
    // There are no shadow tables and no views. The names listed after them must cover every table
    // created in the callback above.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new m_2(this, _shadowTablesMap, _viewTables, "RegionDetails","config_server","endpoint_details","key_group","dynamic_ips","region_display_name","server_name_indicators");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> g() {
    // Every DAO maps to an empty list because no type converters are used. A DAO added later needs
    // its own entry here.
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
  public Set<Class<? extends g1.a_2>> f() {
    // No auto-migration specs exist, so this set is always empty.
    final HashSet<Class<? extends g1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends g1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<g1.b_2> e(
      final Map<Class<? extends g1.a_2>, g1.a_2> autoMigrationSpecsMap) {
    // No auto-migrations are supplied. Upgrades to version 6 depend on migrations provided
    // elsewhere.
    return Arrays.asList();
  }

  @Override
  public RegionDetailsDao getRouteDao() {
    // This read needs no lock. The lock below is taken only while the DAO is still null.
    if (_routeDao != null) {
      return _routeDao;
    } else {
      synchronized(this) {
        // The second check stops two threads that both saw null from each building a DAO. Each
        // getter hands out one instance per database object.
        if(_routeDao == null) {
          _routeDao = new RegionDetailsDao_Impl(this);
        }
        return _routeDao;
      }
    }
  }

  @Override
  public EndpointDetailsDao getLogDao() {
    if (_logDao != null) {
      return _logDao;
    } else {
      synchronized(this) {
        if(_logDao == null) {
          _logDao = new EndpointDetailsDao_Impl(this);
        }
        return _logDao;
      }
    }
  }

  @Override
  public ConfigServerDao getAccountDao() {
    if (_accountDao != null) {
      return _accountDao;
    } else {
      synchronized(this) {
        if(_accountDao == null) {
          _accountDao = new ConfigServerDao_Impl(this);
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
          _profileDao = new EndpointDao_Impl(this);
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
          _serverDao = new DynamicIpDao_Impl(this);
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
          _statsDao = new RegionDisplayNameDao_Impl(this);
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
          _settingsDao = new RegionDisplayNameDao2_Impl(this);
        }
        return _settingsDao;
      }
    }
  }
}
