/*
 * Exposes an open helper that forwards its name and write-ahead-logging calls to a delegate.
 * getWritableDatabase and close never return normally. Both fields are public and must be assigned
 * from outside, because delegate must be non-null before getDatabaseName or
 * setWriteAheadLoggingEnabled are called.
 */
package app.async;

import app.db.SupportDatabase;
import app.db.SupportSQLiteOpenHelper;

import java.util.Objects;

public final class DatabaseWrapper implements SupportSQLiteOpenHelper, NetworkStateTracker {

    /**
     * Dereferenced by getDatabaseName and setWriteAheadLoggingEnabled, so a null delegate makes
     * those calls throw NullPointerException.
     */
    public SupportSQLiteOpenHelper delegate;
    public WrappedDatabase callback;

    @Override
    public SupportSQLiteOpenHelper getDelegate() {
        return delegate;
    }

    @Override
    public SupportDatabase getWritableDatabase() {
        // If callback is null, the exception comes from requireNonNull; otherwise it comes from
        // the throw that follows.
        Objects.requireNonNull(callback);
        // Always ends in a NullPointerException.
        throw null;
    }

    @Override
    public void close() {
        Objects.requireNonNull(callback);
        // Always ends in a NullPointerException.
        throw null;
    }


    @Override
    public String getDatabaseName() {
        return delegate.getDatabaseName();
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        delegate.setWriteAheadLoggingEnabled(enabled);
    }

    public static final class WrappedDatabase implements SupportDatabase {

    }

}
