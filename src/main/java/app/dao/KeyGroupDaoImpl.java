package app.dao;

import android.database.Cursor;

import app.async.w;

import java.util.concurrent.atomic.AtomicBoolean;

public final class KeyGroupDaoImpl implements EndpointDao {
    public final f1.r_2 __db;

    public final f1.i_2 __insertionAdapter;

    public final w __deleteStatement;

    public KeyGroupDaoImpl(f1.r_2 __db) {
        this.__db = __db;
        this.__insertionAdapter = new f1.i_2(__db) {
            @Override
            public String c() {
                // OR ABORT: a constraint conflict fails the statement and keeps the stored row.
                return "INSERT OR ABORT INTO `key_group` (`clientId`,`privateKey`,`publicCert`,`caCert`,`tlsKey`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void e(j1.e stmt, Object item) {
                // Indexes are 1-based and follow the column order in c(); a null field binds SQL
                // NULL.
                KeyGroup value = (KeyGroup) item;
                if (value.clientId == null) {
                    stmt.p(1);
                } else {
                    stmt.k(1, value.clientId);
                }
                if (value.privateKey == null) {
                    stmt.p(2);
                } else {
                    stmt.k(2, value.privateKey);
                }
                if (value.publicCert == null) {
                    stmt.p(3);
                } else {
                    stmt.k(3, value.publicCert);
                }
                if (value.caCert == null) {
                    stmt.p(4);
                } else {
                    stmt.k(4, value.caCert);
                }
                if (value.tlsKey == null) {
                    stmt.p(5);
                } else {
                    stmt.k(5, value.tlsKey);
                }
            }
        };
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        this.__deleteStatement = new w(__db) {
            @Override
            public String c() {
                // A null clientId binds NULL, and "clientId = NULL" is never true in SQL, so
                // nothing is deleted.
                final String _query = "DELETE FROM key_group WHERE clientId = ?";
                return _query;
            }
        };
        new AtomicBoolean(false);
    }

    @Override
    public void insert(final KeyGroup group) {
        __db.b();
        __db.a();
        __db.i();
        // j() in the finally block runs whether or not the insert throws, so m() is reached only
        // on success.
        try {
            __insertionAdapter.g(group);
            __db.m();
        } finally {
            __db.j();
        }
    }

    @Override
    public void deleteByClientId(final String clientId) {
        __db.b();
        // The statement taken here goes back to __deleteStatement in the finally block, even when
        // execution throws.
        final j1.e _stmt = __deleteStatement.a();
        int _argIndex = 1;
        if (clientId == null) {
            _stmt.p(_argIndex);
        } else {
            _stmt.k(_argIndex, clientId);
        }
        __db.a();
        __db.i();
        try {
            _stmt.n();
            __db.m();
        } finally {
            __db.j();
            __deleteStatement.d(_stmt);
        }
    }

    @Override
    public KeyGroup getByClientId(final String clientId) {
        // As with delete, a null clientId matches no row, so the method returns null.
        final String _sql = "SELECT * FROM key_group WHERE clientId = ?";
        final f1.t_2 _statement = f1.t_2.a(_sql, 1);
        int _argIndex = 1;
        if (clientId == null) {
            _statement.p(_argIndex);
        } else {
            _statement.k(_argIndex, clientId);
        }
        __db.b();
        final Cursor _cursor = h1.c_2.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfClientId = h1.b_2.a(_cursor, "clientId");
            final int _cursorIndexOfPrivateKey = h1.b_2.a(_cursor, "privateKey");
            final int _cursorIndexOfPublicCert = h1.b_2.a(_cursor, "publicCert");
            final int _cursorIndexOfCaCert = h1.b_2.a(_cursor, "caCert");
            final int _cursorIndexOfTlsKey = h1.b_2.a(_cursor, "tlsKey");
            final KeyGroup _result;
            // Only the first row is read; when there is none, the result is null and nothing is
            // thrown.
            if (_cursor.moveToFirst()) {
                final String _tmpClientId;
                if (_cursor.isNull(_cursorIndexOfClientId)) {
                    _tmpClientId = null;
                } else {
                    _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
                }
                // clientId is final, so it has to be read before the object exists; the other
                // fields are set afterwards.
                _result = new KeyGroup(_tmpClientId);
                if (_cursor.isNull(_cursorIndexOfPrivateKey)) {
                    _result.privateKey = null;
                } else {
                    _result.privateKey = _cursor.getString(_cursorIndexOfPrivateKey);
                }
                if (_cursor.isNull(_cursorIndexOfPublicCert)) {
                    _result.publicCert = null;
                } else {
                    _result.publicCert = _cursor.getString(_cursorIndexOfPublicCert);
                }
                if (_cursor.isNull(_cursorIndexOfCaCert)) {
                    _result.caCert = null;
                } else {
                    _result.caCert = _cursor.getString(_cursorIndexOfCaCert);
                }
                if (_cursor.isNull(_cursorIndexOfTlsKey)) {
                    _result.tlsKey = null;
                } else {
                    _result.tlsKey = _cursor.getString(_cursorIndexOfTlsKey);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Both the cursor and the statement are released even if reading a column throws.
            _cursor.close();
            _statement.d();
        }
    }
}
