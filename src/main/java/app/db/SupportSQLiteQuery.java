/*
 * Pairs an SQL string with a bindTo step that writes its argument values into a
 * SupportSQLiteProgram.
 */
package app.db;

public interface SupportSQLiteQuery {
    String getSql();

    void bindTo(SupportSQLiteProgram statement);

}
