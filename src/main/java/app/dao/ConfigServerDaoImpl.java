/*
 * Implements the config_server DAO on a Room database. The insertion adapter and the two shared
 * delete statements are built once in the constructor and reused by every call. insert,
 * deleteByRegionId and deleteAll each run in their own transaction, after asserting they are off
 * the main thread and outside a suspending transaction. getByRegionId reads matching rows through
 * a pooled query and builds one ConfigServer per row.
 */
package app.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfigServerDaoImpl implements ConfigServerDao {
	/** Database of this DAO instance */
	public final RoomDatabase database;

	/** Insertion adapter used for insertion of {@link ConfigServer} */
	public final EntityInsertionAdapter
		insertionAdapter;

	/** Statement used for deletion */
	public final SharedSQLiteStatement deleteByRegionStatement;
	public final SharedSQLiteStatement deleteAllStatement;

	public ConfigServerDaoImpl(final RoomDatabase database) {
		this.database = database;
		this.insertionAdapter = new EntityInsertionAdapter(database) {
			@Override
			public String createQuery() {
				// nullif(?, 0) binds NULL instead of an unset id of 0, so the id column is left
				// for the table to fill. INSERT OR ABORT makes a constraint conflict throw, which
				// skips setTransactionSuccessful in insert.
				return "INSERT OR ABORT INTO " + "`config_server`"
					+ " (`configServerId`,`regionId`,`address`) VALUES (nullif(?, 0),?,?)";
			}

			@Override
			public void bind(final SupportSQLiteStatement statement, final Object value) {
				final ConfigServer entry = (ConfigServer) value;
				// Bind indexes 1 to 3 follow the column list in createQuery, so a column added
				// there needs a matching bind here.
				statement.bindLong(1, entry.configServerId);
				statement.bindLong(2, entry.regionId);
				// A null address is bound with bindNull and comes back as null from getByRegionId.
				if (entry.address == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, entry.address);
				}
			}
		};
		new AtomicBoolean(false);
		new AtomicBoolean(false);

		this.deleteByRegionStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM config_server WHERE regionId=?";
			}
		};

		this.deleteAllStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM config_server";
			}
		};
	}

	@Override
	public void insert(final ConfigServer entry) {
		this.database.assertNotSuspendingTransaction();
		this.database.assertNotMainThread();
		this.database.beginTransaction();
		try {
			this.insertionAdapter.insert(entry);
			// setTransactionSuccessful is reached only when the insert returns normally; endTransaction still runs in finally either
			// way.
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public void deleteByRegionId(final int regionId) {
		this.database.assertNotSuspendingTransaction();
		// acquire can hand back the shared compiled statement, so the region id is bound again on
		// every call before it runs.
		final SupportSQLiteStatement stmt = this.deleteByRegionStatement.acquire();
		int argIndex = 1;
		stmt.bindLong(argIndex, regionId);
		this.database.assertNotMainThread();
		this.database.beginTransaction();
		try {
			stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			// The statement is handed back with release after endTransaction, also when executeUpdateDelete throws.
			this.deleteByRegionStatement.release(stmt);
		}
	}

	@Override
	public void deleteAll() {
		this.database.assertNotSuspendingTransaction();
		final SupportSQLiteStatement stmt = this.deleteAllStatement.acquire();
		this.database.assertNotMainThread();
		this.database.beginTransaction();
		try {
			stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.deleteAllStatement.release(stmt);
		}
	}

	@Override
	public List<ConfigServer> getByRegionId(final int regionId) {
		final String sql =
			"SELECT * FROM config_server WHERE regionId=?";
		// Takes a pooled query sized for one argument; it is returned with release in the finally
		// block, after the cursor is closed.
		final RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(sql, 1);
		int argIndex = 1;
		stmt.bindLong(argIndex, regionId);
		this.database.assertNotSuspendingTransaction();
		// false asks for the cursor without first copying it, and null passes no cancellation
		// signal.
		final Cursor cursor = DBUtil.query(this.database, stmt, false,
			null);
		try {
			// Column indexes are looked up by name once before the loop; a missing column throws
			// here instead of yielding wrong values.
			final int configServerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "configServerId");
			final int regionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"regionId");
			final int addressIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"address");
			final List<ConfigServer> result =
				new ArrayList<ConfigServer>(cursor.getCount());
			while (cursor.moveToNext()) {
				final int _tmpRegionId;
				_tmpRegionId = cursor.getInt(regionIdIndex);
				final String _tmpAddress;
				if (cursor.isNull(addressIndex)) {
					_tmpAddress = null;
				} else {
					_tmpAddress = cursor.getString(addressIndex);
				}

				// The constructor takes only regionId and address, so the generated id is set on
				// the object afterwards from its own column.
				final ConfigServer _item = new ConfigServer(_tmpRegionId, _tmpAddress);
				_item.configServerId = cursor.getInt(configServerIdIndex);
				result.add(_item);
			}
			return result;
		} finally {
			cursor.close();
			stmt.release();
		}
	}
}
