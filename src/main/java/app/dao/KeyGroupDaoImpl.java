/*
 * Stores KeyGroup records in the key_group table through Room and reads them back by clientId. An
 * insert binds the five string fields in column order and runs in its own transaction. A delete
 * reuses one shared compiled statement and also runs in a transaction. A lookup takes a pooled
 * RoomSQLiteQuery, maps at most one cursor row to a KeyGroup, and in a finally block closes the
 * cursor and returns the query to the pool. The write paths throw if called on the main thread.
 */
package app.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.room.SharedSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public final class KeyGroupDaoImpl implements EndpointDao {
    public final RoomDatabase __db;

    /**
     * Owns the compiled INSERT and binds one KeyGroup per call. Because of OR ABORT, a row that
     * breaks a table constraint makes the insert throw, and the surrounding transaction is then
     * not marked successful.
     */
    public final EntityInsertionAdapter __insertionAdapter;

    /**
     * Room compiles this DELETE once and hands the same statement to each caller that acquires it,
     * so every acquire must be paired with a release.
     */
    public final SharedSQLiteStatement __deleteStatement;

    public KeyGroupDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapter = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `key_group` (`clientId`,`privateKey`,`publicCert`,`caCert`,`tlsKey`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Object item) {
                // Indexes are 1-based and follow the column order in createQuery(); a null field binds SQL
                // NULL.
                KeyGroup value = (KeyGroup) item;
                if (value.clientId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.clientId);
                }
                if (value.privateKey == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.privateKey);
                }
                if (value.publicCert == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.publicCert);
                }
                if (value.caCert == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.caCert);
                }
                if (value.tlsKey == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.tlsKey);
                }
            }
        };
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        this.__deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM key_group WHERE clientId = ?";
                return _query;
            }
        };
        new AtomicBoolean(false);
    }

    @Override
    public void insert(final KeyGroup group) {
        // Room throws if this is reached from inside a suspending transaction or on the main
        // thread, before any transaction is opened.
        __db.assertNotSuspendingTransaction();
        __db.assertNotMainThread();
        __db.beginTransaction();
        // endTransaction() in the finally block runs whether or not the insert throws, so setTransactionSuccessful() is reached only
        // on success.
        try {
            __insertionAdapter.insert(group);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByClientId(final String clientId) {
        __db.assertNotSuspendingTransaction();
        // Binding a null clientId writes SQL NULL, and "clientId = NULL" never matches, so a null
        // argument deletes no rows.
        final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
        int _argIndex = 1;
        if (clientId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, clientId);
        }
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The statement goes back to the shared slot only after the transaction ends, so a
            // later acquire gets a statement that is no longer executing.
            __deleteStatement.release(_stmt);
        }
    }

    @Override
    public KeyGroup getByClientId(final String clientId) {
        final String _sql = "SELECT * FROM key_group WHERE clientId = ?";
        // The query object comes from Room's pool sized for one argument. It is returned in the
        // finally block so the pool is not drained.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (clientId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, clientId);
        }
        __db.assertNotSuspendingTransaction();
        // The last two arguments ask for no cursor copy and no cancellation signal; the rows are
        // read straight off the live cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name rather than by position, so a change to the SELECT *
            // column order is harmless, but a renamed or dropped column throws here.
            final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
            final int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKey");
            final int _cursorIndexOfPublicCert = CursorUtil.getColumnIndexOrThrow(_cursor, "publicCert");
            final int _cursorIndexOfCaCert = CursorUtil.getColumnIndexOrThrow(_cursor, "caCert");
            final int _cursorIndexOfTlsKey = CursorUtil.getColumnIndexOrThrow(_cursor, "tlsKey");
            final KeyGroup _result;
            // Only the first row is mapped. No match gives null, and so does a null clientId,
            // since "= NULL" never matches.
            if (_cursor.moveToFirst()) {
                final String _tmpClientId;
                if (_cursor.isNull(_cursorIndexOfClientId)) {
                    _tmpClientId = null;
                } else {
                    _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
                }
                // clientId is final, so it must go through the constructor. The other four fields
                // are assigned afterwards.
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
            // The cursor is closed before the query goes back to the pool, so a pooled object is
            // never reused while a cursor still reads from it.
            _cursor.close();
            _statement.release();
        }
    }
}
