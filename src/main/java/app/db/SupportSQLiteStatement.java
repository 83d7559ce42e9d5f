/*
 * Extends a bindable program with two ways to run it: as an update or delete that returns a count,
 * or as a query that yields a single long.
 */
package app.db;

public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    int executeUpdateDelete();

    long simpleQueryForLong();

}
