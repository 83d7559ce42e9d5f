/*
 * Holds database setup options as final fields, each set once in the constructor. Only part of the
 * constructor's arguments is kept. The invalidation intent is reduced to a boolean, and null
 * type-converter or auto-migration lists are replaced with empty lists, so readers never check
 * these lists for null. isMigrationRequired gives the same answer for any pair of versions.
 */
package app.async;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import app.db.SupportSQLiteOpenHelper;
import androidx.room.RoomDatabase;
import androidx.room.migration.AutoMigrationSpec;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class ConnectionConfig {

    public final Context context;
    /**
     * Holds the open-helper factory that the constructor receives as its third argument.
     */
    public final SupportSQLiteOpenHelper.Factory databaseName;
    public final String name;
    public final RoomDatabase.MigrationContainer migrations;
    /**
     * Copied as given; the constructor does no range check.
     */
    public final int threadCount;
    public final Executor queryExecutor;
    public final Executor transactionExecutor;
    public final boolean multiInstanceEnabled; //true == intent != null
    public final List<Object> typeConverters;
    public final List<AutoMigrationSpec> autoMigrations;

    @SuppressLint("LambdaLast")
    public ConnectionConfig(Context context, String name, SupportSQLiteOpenHelper.Factory databaseName,
                            RoomDatabase.MigrationContainer migrations, List callbacks, boolean allowMainThreadQueries,
                            int threadCount, Executor queryExecutor, Executor transactionExecutor,
                            Intent multiInstanceInvalidationIntent, boolean requireMigration, boolean allowDestructiveDowngrade,
                            Set vmIgnoreMigrationSet, String journalDir, File journalFile, Callable prepackagedDatabaseCallable,
                            List<Object> typeConverters, List<AutoMigrationSpec> autoMigrationSpecs) {
        this.databaseName = databaseName;
        this.context = context;
        this.name = name;
        this.migrations = migrations;
        this.threadCount = threadCount;
        this.queryExecutor = queryExecutor;
        this.transactionExecutor = transactionExecutor;
        // Only whether an intent was passed is kept. The intent itself is not stored.
        this.multiInstanceEnabled = multiInstanceInvalidationIntent != null;
        // Collections.emptyList is immutable, so adding to typeConverters or autoMigrations after
        // a null was passed throws UnsupportedOperationException.
        this.typeConverters = typeConverters == null ? Collections.<Object>emptyList() : typeConverters;
        this.autoMigrations = autoMigrationSpecs == null ? Collections.<AutoMigrationSpec>emptyList() : autoMigrationSpecs;
    }

    // Every version change counts as requiring a migration.
    public boolean isMigrationRequired(int i, int i2) {
        // Both version arguments are ignored, so even equal versions, such as 3 and 3, return
        // true.
        return true;
    }
}
