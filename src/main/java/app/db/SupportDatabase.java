/*
 * Declares the operations callers need from an open SQLite database: transactions, raw, bound and
 * cancellable queries, statement compilation, plain SQL execution, and state checks such as the
 * path, open state, attached databases and write-ahead logging.
 */
package app.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SupportDatabase extends Closeable {
    boolean inTransaction();

    void beginTransaction();

    void endTransaction();

    Cursor rawQuery(String str);

    Cursor query(SupportSQLiteQuery supportSQLiteQuery);

    void setTransactionSuccessful();

    void beginTransactionNonExclusive();

    List<Pair<String, String>> getAttachedDbs();

    boolean isOpen();

    void execSQL(String str);

    SupportSQLiteStatement compileStatement(String str);

    String getPath();

    boolean isWriteAheadLoggingEnabled();

    Cursor querySignal(SupportSQLiteQuery supportSQLiteQuery, CancellationSignal cancellationSignal);

}
