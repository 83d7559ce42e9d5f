/*
 * Keeps per-language display names for regions in region_display_name and joins them with
 * RegionDetails to build RegionSummary values. deleteByRegionId and insert each run in their own
 * transaction off the main thread. The two summary queries take flag_key and active from
 * RegionDetails through an inner join on uid = regionId, so a name whose region has no
 * RegionDetails row is left out of them. observeRegionSummaries wraps that join in LiveData that
 * Room reruns when either table changes.
 */
package app.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import androidx.room.SharedSQLiteStatement;
import model.LanguageDisplayName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class RegionDisplayNameDaoImpl implements RegionDisplayNameDao {
    public final RoomDatabase __db;

    /**
     * Uses INSERT OR REPLACE, so inserting a name that clashes with an existing row on a unique or
     * primary key overwrites that row.
     */
    public final EntityInsertionAdapter __insertionAdapter;

    public final SharedSQLiteStatement __deleteStatement;

    public RegionDisplayNameDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapter = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `region_display_name` (`regionId`,`languageKey`,`name`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Object item) {
                RegionDisplayName value = (RegionDisplayName) item;
                stmt.bindLong(1, value.regionId);
                if (value.languageKey == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.languageKey);
                }
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
            }
        };
        // One compiled DELETE that Room shares across calls. deleteByRegionId pairs each acquire
        // with a release in its finally block.
        this.__deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM region_display_name WHERE regionId=?";
                return _query;
            }
        };
    }

    @Override
    public void deleteByRegionId(final int regionId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
        int _argIndex = 1;
        // Removes every language row for the region in one statement. An id with no rows deletes
        // nothing and does not fail.
        _stmt.bindLong(_argIndex, regionId);
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __deleteStatement.release(_stmt);
        }
    }

    @Override
    public void insert(final RegionDisplayName rdn) {
        __db.assertNotSuspendingTransaction();
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            __insertionAdapter.insert(rdn);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public RegionSummary getRegionSummary(int regionId, String language) {
        // The cursor is read by position, so the SELECT order flagKey, isActive, language,
        // displayName must match indexes 0 to 3 below.
        final String _sql = "SELECT RegionDetails.flag_key AS flagKey, RegionDetails.active AS isActive, region_display_name.languageKey AS language, region_display_name.name AS displayName FROM region_display_name INNER JOIN RegionDetails ON RegionDetails.uid = region_display_name.regionId WHERE regionId = ? AND language = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, regionId);
        _argIndex = 2;
        // A null language binds SQL NULL. Since "= NULL" never matches, the result is then null.
        if (language == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, language);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final RegionSummary _result;
            // Only the first joined row is used. No name for that region and language, or no
            // RegionDetails row for the region, gives null.
            if(_cursor.moveToFirst()) {
                _result = new RegionSummary();
                if (_cursor.isNull(0)) {
                    _result.flagKey = null;
                } else {
                    _result.flagKey = _cursor.getString(0);
                }
                // active comes back as the stored integer, and any non-zero value counts as true.
                _result.active = _cursor.getInt(1) != 0;
                if (_cursor.isNull(2)) {
                    _result.language = null;
                } else {
                    _result.language = _cursor.getString(2);
                }
                if (_cursor.isNull(3)) {
                    _result.displayName = null;
                } else {
                    _result.displayName = _cursor.getString(3);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<RegionSummary>> observeRegionSummaries(int regionId) {
        // Same join and column order as getRegionSummary, but without the language filter, so it
        // yields one row per stored language of the region.
        final String _sql = "SELECT RegionDetails.flag_key AS flagKey, RegionDetails.active AS isActive, region_display_name.languageKey AS language, region_display_name.name AS displayName FROM region_display_name INNER JOIN RegionDetails ON RegionDetails.uid = region_display_name.regionId WHERE regionId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The argument is bound once here, and the same statement is reused on every rerun of the
        // callable below.
        _statement.bindLong(_argIndex, regionId);
        final InvalidationTracker _tracker = __db.getInvalidationTracker();
        // Room watches these tables, so a write to either the names or the region details makes an
        // active observer get a fresh list.
        final String[] _tableNames = new String[] {"region_display_name", "RegionDetails"};
        final Callable<List<RegionSummary>> _callable = new Callable<List<RegionSummary>>() {
            @Override
            public List<RegionSummary> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // An empty list, not null, is returned when the region has no joined rows.
                    final List<RegionSummary> _result = new ArrayList<RegionSummary>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final RegionSummary _item;
                        _item = new RegionSummary();
                        if (_cursor.isNull(0)) {
                            _item.flagKey = null;
                        } else {
                            _item.flagKey = _cursor.getString(0);
                        }
                        _item.active = _cursor.getInt(1) != 0;
                        if (_cursor.isNull(2)) {
                            _item.language = null;
                        } else {
                            _item.language = _cursor.getString(2);
                        }
                        if (_cursor.isNull(3)) {
                            _item.displayName = null;
                        } else {
                            _item.displayName = _cursor.getString(3);
                        }
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        };
        // An unknown table throws IllegalArgumentException before any LiveData is returned.
        return _tracker.createLiveData(_tableNames, false, _callable);
    }

    @Override
    public List<LanguageDisplayName> getDisplayNames(int regionId) {
        // This query reads only the names table without a join, so names show here even when the
        // region has no RegionDetails row.
        final String _sql = "SELECT region_display_name.languageKey AS language, region_display_name.name AS displayName FROM region_display_name WHERE regionId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, regionId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each row becomes one LanguageDisplayName. A region with no names yields an empty
            // list.
            final List<LanguageDisplayName> _result = new ArrayList<LanguageDisplayName>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LanguageDisplayName _item;
                _item = new LanguageDisplayName();
                if (_cursor.isNull(0)) {
                    _item.language = null;
                } else {
                    _item.language = _cursor.getString(0);
                }
                if (_cursor.isNull(1)) {
                    _item.displayName = null;
                } else {
                    _item.displayName = _cursor.getString(1);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
