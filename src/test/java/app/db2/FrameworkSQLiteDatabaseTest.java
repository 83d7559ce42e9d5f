/*
 * Drives FrameworkSQLiteDatabase over an in-memory framework database made by create(null). A
 * transaction marked successful keeps its insert, and one ended without that mark is rolled back.
 */
package app.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The framework delegate: a transaction keeps its writes only when marked successful. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkSQLiteDatabaseTest {
    @Test
    public void transactionsCommitOrRollBackAndAStatementReadsItsValue() {
        SQLiteDatabase framework = SQLiteDatabase.create(null);
        // The delegate wraps the framework handle, and the test keeps that handle so it can close
        // it at the end.
        FrameworkSQLiteDatabase db = new FrameworkSQLiteDatabase(framework);
        db.execSQL("CREATE TABLE t (v INTEGER)");
        assertFalse(db.inTransaction());

        db.beginTransaction();
        assertTrue(db.inTransaction());
        assertFalse(db.isWriteAheadLoggingEnabled());
        db.execSQL("INSERT INTO t VALUES (7)");
        db.setTransactionSuccessful();
        db.endTransaction();
        assertFalse(db.inTransaction());

        db.beginTransactionNonExclusive();
        db.execSQL("INSERT INTO t VALUES (8)");
        // No setTransactionSuccessful call comes before this end, so the insert of 8 is rolled
        // back.
        db.endTransaction();

        // Only the 7 survived, so sum(v) is 7; had the second insert been kept, the sum would read
        // 15.
        assertEquals(7, db.compileStatement("SELECT sum(v) FROM t").simpleQueryForLong());
        framework.close();
    }
}
