package app.dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class RegionDetailsDaoImpl implements RegionDetailsDao {
    public final f1.r_2 __db;

    public final f1.i_2 __insertionAdapter;

    public final f1.i_2 __updateAdapter;

    public RegionDetailsDaoImpl(f1.r_2 __db) {
        this.__db = __db;
        this.__insertionAdapter = new f1.i_2(__db) {
            @Override
            public String c() {
                // OR REPLACE: a row that conflicts on a uniqueness constraint is removed and this
                // one written, so inserting an existing key overwrites it.
                return "INSERT OR REPLACE INTO `RegionDetails` (`uid`,`last_certificate_changed`,`last_ovpn_template_changed`,`flag_key`,`user_agent`,`active`,`ovpnFileServerCert`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void e(j1.e stmt, Object item) {
                RegionDetails value = (RegionDetails) item;
                stmt.C(1, value.uid);
                stmt.C(2, value.lastCertificateChanged);
                stmt.C(3, value.lastOvpnTemplateChanged);
                if (value.flagKey == null) {
                    stmt.p(4);
                } else {
                    stmt.k(4, value.flagKey);
                }
                if (value.userAgent == null) {
                    stmt.p(5);
                } else {
                    stmt.k(5, value.userAgent);
                }
                final int _tmp;
                // SQLite has no boolean type; active is stored as 1 or 0 and read back as nonzero
                // means true.
                _tmp = value.active ? 1 : 0;
                stmt.C(6, _tmp);
                if (value.ovpnFileServerCert == null) {
                    stmt.p(7);
                } else {
                    stmt.k(7, value.ovpnFileServerCert);
                }
            }
        };
        this.__updateAdapter = new f1.i_2(__db) {
            @Override
            public String c() {
                // uid is bound twice: index 1 sets it and index 8 finds the row. An update for a
                // uid with no row changes nothing and raises no error.
                return "UPDATE OR ABORT `RegionDetails` SET `uid` = ?,`last_certificate_changed` = ?,`last_ovpn_template_changed` = ?,`flag_key` = ?,`user_agent` = ?,`active` = ?,`ovpnFileServerCert` = ? WHERE `uid` = ?";
            }

            @Override
            public void e(j1.e stmt, Object item) {
                RegionDetails value = (RegionDetails) item;
                stmt.C(1, value.uid);
                stmt.C(2, value.lastCertificateChanged);
                stmt.C(3, value.lastOvpnTemplateChanged);
                if (value.flagKey == null) {
                    stmt.p(4);
                } else {
                    stmt.k(4, value.flagKey);
                }
                if (value.userAgent == null) {
                    stmt.p(5);
                } else {
                    stmt.k(5, value.userAgent);
                }
                final int _tmp;
                _tmp = value.active ? 1 : 0;
                stmt.C(6, _tmp);
                if (value.ovpnFileServerCert == null) {
                    stmt.p(7);
                } else {
                    stmt.k(7, value.ovpnFileServerCert);
                }
                // This is the same value as index 1, so a row's uid never changes through this
                // path.
                stmt.C(8, value.uid);
            }
        };
    }

    @Override
    public void insert(final RegionDetails... rd) {
        __db.b();
        __db.a();
        __db.i();
        try {
            final j1.e _stmt = __insertionAdapter.a();
            try {
                // All items share one statement and are executed in turn. An empty array inserts
                // nothing, and the finally block returns the statement to the adapter.
                for (RegionDetails value : rd) {
                    __insertionAdapter.e(_stmt, value);
                    _stmt.M();
                }
            } finally {
                __insertionAdapter.d(_stmt);
            }
            __db.m();
        } finally {
            __db.j();
        }
    }

    @Override
    public List<Integer> getUidsNotIn(final List<Integer> keepers) {
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("SELECT uid FROM RegionDetails WHERE uid not in (");
        // keepers must not be null. One argument is bound per element: with keepers [4, 9],
        // arguments 1 and 2 hold 4 and 9.
        final int _inputSize = keepers.size();
        p7.f_2.d(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final f1.t_2 _statement = f1.t_2.a(_sql, _argCount);
        int _argIndex = 1;
        for (Integer _item : keepers) {
            // A null keeper binds NULL. "uid NOT IN (..., NULL)" is never true in SQL, so any null
            // in keepers makes the result empty.
            if (_item == null) {
                _statement.p(_argIndex);
            } else {
                _statement.C(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.b();
        final Cursor _cursor = h1.c_2.a(__db, _statement, false, null);
        try {
            // Sized from the row count so the list does not regrow.
            final List<Integer> _result = new ArrayList(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Integer _item_1;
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
            _statement.d();
        }
    }

    @Override
    public void deleteByUids(List<Integer> killers) {
        __db.b();
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("DELETE FROM RegionDetails WHERE uid in (");
        // killers must not be null; its size sets the number of arguments bound below.
        final int _inputSize = killers.size();
        p7.f_2.d(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        __db.a();
        __db.b();
        final j1.e _stmt = __db.d.L().o(_sql);
        int _argIndex = 1;
        for (Integer _item : killers) {
            // A null entry binds NULL, and "uid IN (NULL)" matches no row, so it deletes nothing.
            if (_item == null) {
                _stmt.p(_argIndex);
            } else {
                _stmt.C(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.a();
        __db.i();
        try {
            _stmt.n();
            __db.m();
        } finally {
            __db.j();
        }
    }

    @Override
    public RegionDetails getByUid(int uid) {
        final String _sql = "SELECT * FROM RegionDetails WHERE uid = ?";
        final f1.t_2 _statement = f1.t_2.a(_sql, 1);
        int _argIndex = 1;
        // uid is a primitive int, so there is no null case; a missing row gives null.
        _statement.C(_argIndex, uid);
        __db.b();
        final Cursor _cursor = h1.c_2.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = h1.b_2.a(_cursor, "uid");
            final int _cursorIndexOfLastCertificateChanged = h1.b_2.a(_cursor, "last_certificate_changed");
            final int _cursorIndexOfLastOvpnTemplateChanged = h1.b_2.a(_cursor, "last_ovpn_template_changed");
            final int _cursorIndexOfFlagKey = h1.b_2.a(_cursor, "flag_key");
            final int _cursorIndexOfUserAgent = h1.b_2.a(_cursor, "user_agent");
            final int _cursorIndexOfActive = h1.b_2.a(_cursor, "active");
            final int _cursorIndexOfOvpnFileServerCert = h1.b_2.a(_cursor, "ovpnFileServerCert");
            final RegionDetails _result;
            if(_cursor.moveToFirst()) {
                final int _tmpUid;
                // The uid, the timestamps and active are read without an isNull check; only the
                // string columns can come back null.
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
                // Constructor order differs from column order: flagKey comes before the two
                // timestamps.
                _result = new RegionDetails(_tmpUid, _tmpFlagKey, _tmpLastCertificateChanged, _tmpLastOvpnTemplateChanged, _tmpUserAgent, _tmpActive, _tmpOvpnFileServerCert);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.d();
        }
    }

    @Override
    public String getUserAgent(int uid) {
        final String _sql = "SELECT user_agent FROM RegionDetails WHERE uid = ?";
        final f1.t_2 _statement = f1.t_2.a(_sql, 1);
        int _argIndex = 1;
        _statement.C(_argIndex, uid);
        __db.b();
        final Cursor _cursor = h1.c_2.a(__db, _statement, false, null);
        try {
            final String _result;
            // Returns null both for a missing row and for a NULL user_agent; the caller cannot
            // tell these apart.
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
            _statement.d();
        }
    }

    @Override
    public void update(RegionDetails... rd) {
        __db.b();
        __db.a();
        __db.i();
        try {
            // The array is applied inside one transaction, and the finally block runs j() even if
            // an element fails.
            __updateAdapter.f(rd);
            __db.m();
        } finally {
            __db.j();
        }
    }
}
