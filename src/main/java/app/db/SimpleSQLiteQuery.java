package app.db;

/** A query given as SQL text alone, with nothing to bind. */
public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    public final String sql;

    public SimpleSQLiteQuery(String sql) {
        this.sql = sql;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
    }
}
