/*
 * Wraps a framework SQLiteStatement: argument binding is inherited from FrameworkSQLiteProgram
 * through super(delegate), while the execution calls forward to the same object kept in statement.
 */
package app.db2;

import android.database.sqlite.SQLiteStatement;

import app.async.FrameworkSQLiteProgram;

import app.db.SupportSQLiteStatement;

/** Delegates statement execution to a framework {@link SQLiteStatement}. */
public class FrameworkSQLiteStatement extends FrameworkSQLiteProgram implements
    SupportSQLiteStatement {
  public final SQLiteStatement statement;

  public FrameworkSQLiteStatement(SQLiteStatement delegate) {
    super(delegate);
    statement = delegate;
  }

  @Override
  public long simpleQueryForLong() {
    return statement.simpleQueryForLong();
  }

  @Override
  public int executeUpdateDelete() {
    return statement.executeUpdateDelete();
  }
}
