/*
 * Wraps a platform SQLiteProgram so it can be used through SupportSQLiteProgram. Each bind call
 * and close() is passed unchanged to the delegate, so indexes start at 1 as in the platform API.
 */
package app.async;

import android.database.sqlite.SQLiteProgram;

import app.db.SupportSQLiteProgram;

/** Binds arguments onto a framework {@link SQLiteProgram}. */
public class FrameworkSQLiteProgram implements SupportSQLiteProgram {
    /**
     * Closing this wrapper closes this delegate.
     */
    public final SQLiteProgram delegate;

    public FrameworkSQLiteProgram(SQLiteProgram delegate) {
        this.delegate = delegate;
    }

    @Override
    public void bindLong(int index, long value) {
        delegate.bindLong(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        delegate.bindString(index, value);
    }

    @Override
    public void bindNull(int index) {
        delegate.bindNull(index);
    }

    @Override
    public void close() {
        delegate.close();
    }
}
