/*
 * Adapts a framework SQLiteDatabase to the SupportDatabase interface; most methods forward
 * unchanged. Queries run through rawQueryWithFactory with a cursor factory that lets the
 * SupportSQLiteQuery bind its own arguments onto the compiled SQLiteQuery, wrapped in
 * FrameworkSQLiteProgram, before the cursor is created. compileStatement hands back a
 * FrameworkSQLiteStatement, so statements get the same binding wrapper.
 */
package app.db2;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.CancellationSignal;
import android.util.Pair;

import app.db.SimpleSQLiteQuery;

import app.async.FrameworkSQLiteProgram;

import app.db.SupportSQLiteStatement;

import app.db.SupportDatabase;

import app.db.SupportSQLiteQuery;

import java.util.List;

/** Delegates database operations to a framework {@link SQLiteDatabase}. */
public class FrameworkSQLiteDatabase implements SupportDatabase {

  /**
   * Passed as the framework's selection arguments so that it binds nothing itself, since every
   * argument comes from the query's bindTo call inside the factory.
   */
  public static final String[] EMPTY_ARGS = new String[0];
  public final SQLiteDatabase db;

  public FrameworkSQLiteDatabase(SQLiteDatabase db) {
    this.db = db;
  }

  @Override
  public boolean inTransaction() {
    return db.inTransaction();
  }

  @Override
  public void beginTransaction() {
    db.beginTransaction();
  }

  @Override
  public void endTransaction() {
    db.endTransaction();
  }

  @Override
  public Cursor rawQuery(String sql) {
    // Plain SQL is wrapped in a SimpleSQLiteQuery, so it takes the same factory path as query.
    return query(new SimpleSQLiteQuery(sql));
  }

  @Override
  public Cursor query(final SupportSQLiteQuery query) {
    return db.rawQueryWithFactory(
        new SQLiteDatabase.CursorFactory() {
          @Override
          public Cursor newCursor(
              SQLiteDatabase db,
              SQLiteCursorDriver masterQuery,
              String editTable,
              SQLiteQuery fquery) {
            // Binding happens here, after the framework has compiled the SQL and before the cursor
            // runs it.
            query.bindTo(new FrameworkSQLiteProgram(fquery));
            return new SQLiteCursor(masterQuery, editTable, fquery);
          }
        },
        query.getSql(),
        EMPTY_ARGS,
        null);
  }

  @Override
  public void setTransactionSuccessful() {
    db.setTransactionSuccessful();
  }

  @Override
  public void close() {
    db.close();
  }

  @Override
  public void beginTransactionNonExclusive() {
    db.beginTransactionNonExclusive();
  }

  @Override
  public List<Pair<String, String>> getAttachedDbs() {
    return db.getAttachedDbs();
  }

  @Override
  public boolean isOpen() {
    return db.isOpen();
  }

  @Override
  public void execSQL(String sql) {
    db.execSQL(sql);
  }

  @Override
  public SupportSQLiteStatement compileStatement(String sql) {
    return new FrameworkSQLiteStatement(db.compileStatement(sql));
  }

  @Override
  public String getPath() {
    return db.getPath();
  }

  @Override
  public boolean isWriteAheadLoggingEnabled() {
    return db.isWriteAheadLoggingEnabled();
  }

  @Override
  public Cursor querySignal(SupportSQLiteQuery query, CancellationSignal cancellationSignal) {
    // Same binding path as query, but the cancellation signal lets the caller abort the query
    // while it runs.
    return db.rawQueryWithFactory(
        new SQLiteDatabase.CursorFactory() {
          @Override
          public Cursor newCursor(
              SQLiteDatabase db,
              SQLiteCursorDriver masterQuery,
              String editTable,
              SQLiteQuery fquery) {
            query.bindTo(new FrameworkSQLiteProgram(fquery));
            return new SQLiteCursor(masterQuery, editTable, fquery);
          }
        },
        query.getSql(),
        EMPTY_ARGS,
        null,
        cancellationSignal);
  }

}
