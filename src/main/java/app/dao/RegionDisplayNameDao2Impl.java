/*
 * Reads and writes the server_name_indicators table through Room. insert and deleteAll each reuse
 * a shared prepared statement and run it inside a transaction, and getAll reads every stored name
 * into a list. Each method first asserts that it is not running inside a suspending transaction.
 * Each also hands its statement or query back in a finally block, so a failed call still returns
 * it.
 */
package app.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class RegionDisplayNameDao2Impl implements RegionDisplayNameDao2 {
    public final RoomDatabase __db;

    public final SharedSQLiteStatement __insertStatement;

    public final SharedSQLiteStatement __deleteAllStatement;

    public RegionDisplayNameDao2Impl(RoomDatabase __db) {
        this.__db = __db;
        // The SQL comes from createQuery and the compiled statement is shared between calls. Each
        // acquire must therefore be matched by a release.
        this.__insertStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A name already stored is kept as it is.
                return "INSERT OR IGNORE INTO `server_name_indicators` (`serverNameIndicator`) VALUES (?)";
            }
        };
        this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM server_name_indicators";
            }
        };
    }

    @Override
    public void insert(final String serverNameIndicator) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __insertStatement.acquire();
        // Index 1 is the single placeholder in the insert.
        _stmt.bindString(1, serverNameIndicator);
        __db.beginTransaction();
        try {
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. An exception from
            // executeInsert therefore rolls the transaction back, and the statement is still
            // released.
            __db.endTransaction();
            __insertStatement.release(_stmt);
        }
    }

    @Override
    public List<String> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT serverNameIndicator FROM server_name_indicators", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The row count sizes the list in advance. An empty table gives an empty list, not
            // null.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Column 0 is serverNameIndicator, the only column selected.
                _result.add(_cursor.getString(0));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __deleteAllStatement.acquire();
        __db.beginTransaction();
        try {
            // There is no WHERE clause, so every row is removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __deleteAllStatement.release(_stmt);
        }
    }
}
