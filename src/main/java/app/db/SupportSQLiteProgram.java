/*
 * Binds long, string or null values to numbered parameters of a compiled SQL program, and can be
 * closed to release it.
 */
package app.db;

import java.io.Closeable;

public interface SupportSQLiteProgram extends Closeable {
    void bindLong(int i2, long j2);

    void bindString(int i2, String val);

    void bindNull(int i2);

}
