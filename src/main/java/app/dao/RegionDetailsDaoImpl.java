/*
 * Maps RegionDetails objects to the RegionDetails table and back through Room. insert, update and
 * deleteByUids each assert they are off the main thread, open their own transaction and mark it
 * successful only after the statement completes. The reads take a pooled RoomSQLiteQuery, walk the
 * cursor and release the cursor and the query in a finally block. getUidsNotIn and deleteByUids
 * build their SQL at call time, with one placeholder per list element, because an IN list cannot
 * be a single bound parameter.
 */
package app.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class RegionDetailsDaoImpl implements RegionDetailsDao {
    public final RoomDatabase __db;

    /**
     * Binds all seven columns in createQuery() order. With INSERT OR REPLACE, a row that clashes
     * with an existing row on a unique or primary key replaces that row instead of failing.
     */
    public final EntityInsertionAdapter __insertionAdapter;

    /**
     * Binds the entity twice over: the seven new column values, then the uid again for the WHERE
     * clause.
     */
    public final EntityDeletionOrUpdateAdapter __updateAdapter;

    public RegionDetailsDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapter = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `RegionDetails` (`uid`,`last_certificate_changed`,`last_ovpn_template_changed`,`flag_key`,`user_agent`,`active`,`ovpnFileServerCert`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Object item) {
                RegionDetails value = (RegionDetails) item;
                stmt.bindLong(1, value.uid);
                // The two change markers are stored as 64-bit integers, and getByUid reads them
                // back with getLong.
                stmt.bindLong(2, value.lastCertificateChanged);
                stmt.bindLong(3, value.lastOvpnTemplateChanged);
                if (value.flagKey == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.flagKey);
                }
                if (value.userAgent == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.userAgent);
                }
                final int _tmp;
                // SQLite has no boolean type, so active is stored as 1 or 0. getByUid turns any
                // non-zero value back into true.
                _tmp = value.active ? 1 : 0;
                stmt.bindLong(6, _tmp);
                if (value.ovpnFileServerCert == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.ovpnFileServerCert);
                }
            }
        };
        this.__updateAdapter = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                // uid appears both in SET and in WHERE. Both get the object's own uid, so the key
                // is rewritten to the value it already has.
                return "UPDATE OR ABORT `RegionDetails` SET `uid` = ?,`last_certificate_changed` = ?,`last_ovpn_template_changed` = ?,`flag_key` = ?,`user_agent` = ?,`active` = ?,`ovpnFileServerCert` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Object item) {
                RegionDetails value = (RegionDetails) item;
                stmt.bindLong(1, value.uid);
                stmt.bindLong(2, value.lastCertificateChanged);
                stmt.bindLong(3, value.lastOvpnTemplateChanged);
                if (value.flagKey == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.flagKey);
                }
                if (value.userAgent == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.userAgent);
                }
                final int _tmp;
                _tmp = value.active ? 1 : 0;
                stmt.bindLong(6, _tmp);
                if (value.ovpnFileServerCert == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.ovpnFileServerCert);
                }
                // Index 8 is the WHERE key and repeats the uid bound at index 1. An update can
                // therefore never move a row to another uid, and an object whose uid has no row
                // changes nothing.
                stmt.bindLong(8, value.uid);
            }
        };
    }

    @Override
    public void insert(final RegionDetails... rd) {
        __db.assertNotSuspendingTransaction();
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // All items share one statement and are executed in turn. An empty array inserts
            // nothing.
            __insertionAdapter.insert(rd);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Integer> getUidsNotIn(final List<Integer> keepers) {
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("SELECT uid FROM RegionDetails WHERE uid not in (");
        // For example, keepers [3, 8] gives "SELECT uid FROM RegionDetails WHERE uid not in (?,?)"
        // with two arguments, bound 1 → 3 and 2 → 8.
        final int _inputSize = keepers.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The query needs exactly as many arguments as there are list elements, because the SQL
        // has no other placeholders.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (Integer _item : keepers) {
            // A null element binds SQL NULL. Under NOT IN, a NULL in the list makes the test
            // unknown for every uid it does not match, so the query returns no rows.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The cursor's row count presizes the list, so it does not have to grow while the rows
            // are copied.
            final List<Integer> _result = new ArrayList(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Integer _item_1;
                // Column 0 is the only selected column, uid. A NULL there becomes a null Integer
                // instead of 0.
                if (_cursor.isNull(0)) {
                    _item_1 = null;
                } else {
                    _item_1 = _cursor.getInt(0);
                }
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByUids(List<Integer> killers) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("DELETE FROM RegionDetails WHERE uid in (");
        // For example, killers [5, 7, 9] gives "DELETE FROM RegionDetails WHERE uid in (?,?,?)",
        // with the elements bound in list order from index 1.
        final int _inputSize = killers.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        __db.assertNotMainThread();
        __db.assertNotSuspendingTransaction();
        // The SQL text changes with the list size, so a statement is compiled on each call instead
        // of using a shared one, as the other DAOs do.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : killers) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // All matching rows are removed by one statement inside one transaction, so a failure
            // removes none of them.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public RegionDetails getByUid(int uid) {
        final String _sql = "SELECT * FROM RegionDetails WHERE uid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are found by name. The SELECT * column order can change freely, but a
            // missing column throws.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfLastCertificateChanged = CursorUtil.getColumnIndexOrThrow(_cursor, "last_certificate_changed");
            final int _cursorIndexOfLastOvpnTemplateChanged = CursorUtil.getColumnIndexOrThrow(_cursor, "last_ovpn_template_changed");
            final int _cursorIndexOfFlagKey = CursorUtil.getColumnIndexOrThrow(_cursor, "flag_key");
            final int _cursorIndexOfUserAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "user_agent");
            final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
            final int _cursorIndexOfOvpnFileServerCert = CursorUtil.getColumnIndexOrThrow(_cursor, "ovpnFileServerCert");
            final RegionDetails _result;
            // At most one row is mapped. An unknown uid returns null.
            if(_cursor.moveToFirst()) {
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                final long _tmpLastCertificateChanged;
                _tmpLastCertificateChanged = _cursor.getLong(_cursorIndexOfLastCertificateChanged);
                final long _tmpLastOvpnTemplateChanged;
                _tmpLastOvpnTemplateChanged = _cursor.getLong(_cursorIndexOfLastOvpnTemplateChanged);
                final String _tmpFlagKey;
                if (_cursor.isNull(_cursorIndexOfFlagKey)) {
                    _tmpFlagKey = null;
                } else {
                    _tmpFlagKey = _cursor.getString(_cursorIndexOfFlagKey);
                }
                final String _tmpUserAgent;
                if (_cursor.isNull(_cursorIndexOfUserAgent)) {
                    _tmpUserAgent = null;
                } else {
                    _tmpUserAgent = _cursor.getString(_cursorIndexOfUserAgent);
                }
                final boolean _tmpActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfActive);
                _tmpActive = _tmp != 0;
                final String _tmpOvpnFileServerCert;
                if (_cursor.isNull(_cursorIndexOfOvpnFileServerCert)) {
                    _tmpOvpnFileServerCert = null;
                } else {
                    _tmpOvpnFileServerCert = _cursor.getString(_cursorIndexOfOvpnFileServerCert);
                }
                // The constructor takes the values in a different order from the table: flagKey
                // comes second, before the two long markers.
                _result = new RegionDetails(_tmpUid, _tmpFlagKey, _tmpLastCertificateChanged, _tmpLastOvpnTemplateChanged, _tmpUserAgent, _tmpActive, _tmpOvpnFileServerCert);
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
    public String getUserAgent(int uid) {
        final String _sql = "SELECT user_agent FROM RegionDetails WHERE uid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            // The result is null both when no row has this uid and when the row's user_agent is
            // NULL, so a caller cannot tell the two cases apart.
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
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
    public void update(RegionDetails... rd) {
        __db.assertNotSuspendingTransaction();
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // The array is applied inside one transaction, and the finally block runs endTransaction() even if
            // an element fails.
            __updateAdapter.handleMultiple(rd);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
