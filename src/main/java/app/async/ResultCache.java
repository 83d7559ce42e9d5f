/*
 * Compiles the statement text returned by getKey through the database helper, and lets one caller
 * at a time reuse a single cached statement. The loading flag marks the cached statement as taken:
 * while it is set, other callers get a newly compiled statement from load, and release clears the
 * flag only when it is handed the cached instance.
 */
package app.async;

import app.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ResultCache {
    public final AppConfig database;
    public final AtomicBoolean loading = new AtomicBoolean(false);
    public volatile SupportSQLiteStatement cachedValue;

    public ResultCache(AppConfig db) {
        database = db;
    }

    // Hands out the shared statement while it is free, otherwise a freshly compiled one.
    public SupportSQLiteStatement getOrLoad() {
        database.assertAccess();
        // compareAndSet succeeds for one caller until release runs; the cached statement is
        // compiled lazily on the first successful claim.
        if (loading.compareAndSet(false, true)) {
            if (cachedValue == null) {
                cachedValue = load();
            }
            return cachedValue;
        } else {
            return load();
        }
    }

    public final SupportSQLiteStatement load() {
        String key = getKey();

        SupportSQLiteStatement value;
        AppConfig db = database;
        db.assertAccess();
        db.assertReady();
        value = db.helper.getDatabase().compileStatement(key);
        return value;
    }

    public void release(SupportSQLiteStatement key) {
        if (key == cachedValue) {
            loading.set(false);
        }
    }
    public abstract String getKey();
}
