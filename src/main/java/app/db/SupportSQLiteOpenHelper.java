/*
 * Defines a helper that names a database, toggles write-ahead logging, hands out a writable
 * SupportDatabase and can be closed. It also defines a Callback base class whose lifecycle hooks
 * receive that database, and which keeps a schema version and a helper to delete a database file.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;

public interface SupportSQLiteOpenHelper extends Closeable {

    String getDatabaseName();

    void setWriteAheadLoggingEnabled(boolean enabled);

    SupportDatabase getWritableDatabase();

    @Override
    void close();

    interface Factory {
    }

    abstract class Callback {
        public abstract void onCreate(SupportDatabase supportDatabase);

        public abstract void onUpgrade(SupportDatabase supportDatabase, int i2, int i3);

        public abstract void onDowngrade(SupportDatabase supportDatabase, int i2, int i3);

        public abstract void onOpen(SupportDatabase supportDatabase);

        public abstract void onConfigure(SupportDatabase supportDatabase);

        /**
         * Schema version given to the constructor; onUpgrade and onDowngrade take two ints
         * alongside it.
         */
        public final int version;

        public Callback(int numVersion) {
            version = numVersion;
        }

        /**
         * The path must be non-null, because the two checks on the next line run outside the try.
         */
        public final void deleteDatabase(String gpdrDb) {
            // ":memory:" in any letter case, and names that are empty or only whitespace, have no
            // file on disk, so they return without deleting anything.
            if (gpdrDb.equalsIgnoreCase(":memory:") || gpdrDb.trim().length() == 0) {
                return;
            }
            // Any exception from the delete is swallowed, so a missing or locked file does not
            // reach the caller.
            try {
                SQLiteDatabase.deleteDatabase(new File(gpdrDb));
            } catch (Exception unused) {
            }
        }
    }
}
