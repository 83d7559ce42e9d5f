/*
 * Abstract Room database whose seven abstract getters each return one DAO; a concrete subclass
 * must implement all of them, and callers reach data only through them.
 */
package com.selralor.eclipsevpn.database;

import app.dao.ConfigServerDao;
import app.dao.DynamicIpDao;
import app.dao.EndpointDao;
import app.dao.EndpointDetailsDao;
import app.dao.RegionDetailsDao;
import app.dao.RegionDisplayNameDao;
import app.dao.RegionDisplayNameDao2;


public abstract class RoomDatabase extends androidx.room.RoomDatabase {
    /**
     * The getter names do not match the DAO types they return, so pick a getter by its return
     * type.
     */
    abstract public EndpointDao getProfileDao();
    abstract public ConfigServerDao getAccountDao();
    abstract public RegionDetailsDao getRouteDao();
    abstract public EndpointDetailsDao getLogDao();
    abstract public RegionDisplayNameDao getStatsDao();
    abstract public DynamicIpDao getServerDao();
    abstract public RegionDisplayNameDao2 getSettingsDao();
}
