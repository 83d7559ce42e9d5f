/*
 * Implements the endpoint_details DAO on a Room database. The constructor builds an insertion
 * adapter and a shared delete-by-region statement that every call reuses. insert and
 * deleteByRegionId each run inside their own transaction, after asserting they are off the main
 * thread and outside a suspending transaction. getByRegionIdAndProtocol reads through a pooled
 * query and turns the first matching row, if any, into a CacheEntry.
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

import java.util.concurrent.atomic.AtomicBoolean;

public final class EndpointDetailsDaoImpl implements EndpointDetailsDao {
	/** Database of this DAO instance */
	public final RoomDatabase database;

	/** Insertion adapter used for insertion of [CacheEntry] */
	public final EntityInsertionAdapter insertionAdapter;

	/** Statement used for deletion */
	public final SharedSQLiteStatement deleteByRegionStatement;

	public EndpointDetailsDaoImpl(final RoomDatabase database) {
		this.database = database;
		this.insertionAdapter = new EntityInsertionAdapter(database) {
			@Override
			public String createQuery() {
				// No id column is listed, so all five values come from the entry itself. INSERT OR
				// ABORT throws on a constraint conflict, which skips setTransactionSuccessful in
				// insert.
				return "INSERT OR ABORT INTO `endpoint_details` (`destination`,`port`,`misc_information`,`protocol`,`regionId`)"
					+ " VALUES (?,?,?,?,?)";
			}

			@Override
			public void bind(final SupportSQLiteStatement statement,
				final Object entity) {
				final CacheEntry endpointDetails = (CacheEntry) entity;
				// Bind indexes 1 to 5 follow createQuery's column order: destination, port,
				// misc_information, protocol, regionId. Null strings are bound as SQL NULL.
				if (endpointDetails.destination == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, endpointDetails.destination);
				}
				statement.bindLong(2, endpointDetails.port);
				if (endpointDetails.miscInformation == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, endpointDetails.miscInformation);
				}
				if (endpointDetails.protocol == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, endpointDetails.protocol);
				}
				statement.bindLong(5, endpointDetails.regionId);
			}
		};
		new AtomicBoolean(false);
		new AtomicBoolean(false);

		this.deleteByRegionStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM endpoint_details WHERE regionId = ?";
			}
		};
		new AtomicBoolean(false);
	}

	@Override
	public void insert(final CacheEntry endpointDetails) {
		this.database.assertNotSuspendingTransaction();
		this.database.assertNotMainThread();
		// setTransactionSuccessful is reached only when the insert returns normally; endTransaction runs in finally either way.
		this.database.beginTransaction();
		try {
			this.insertionAdapter.insert(endpointDetails);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public void deleteByRegionId(final int regionId) {
		this.database.assertNotSuspendingTransaction();
		// The statement taken before beginTransaction is handed back with release after endTransaction, even when executeUpdateDelete throws.
		final SupportSQLiteStatement stmt = this.deleteByRegionStatement.acquire();
		int argIndex = 1;
		// acquire can return the shared statement, so the region id is bound afresh on every call.
		stmt.bindLong(argIndex, regionId);
		this.database.assertNotMainThread();
		this.database.beginTransaction();
		try {
			stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		}finally {
			this.database.endTransaction();
			this.deleteByRegionStatement.release(stmt);
		}
	}

	@Override
	public CacheEntry getByRegionIdAndProtocol(final int regionId,
		final String protocol) {
		final String sql =
			"SELECT * FROM endpoint_details WHERE regionId = ? AND protocol = ?";
		// A pooled query sized for two arguments; it is returned with release after the cursor is
		// closed in the finally block.
		final RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(sql, 2);
		int argIndex = 1;
		stmt.bindLong(argIndex, regionId);
		argIndex = 2;
		// A null protocol binds SQL NULL, which never equals anything, so such a lookup finds no
		// row and returns null.
		if (protocol == null) {
			stmt.bindNull(argIndex);
		} else {
			stmt.bindString(argIndex, protocol);
		}
		this.database.assertNotSuspendingTransaction();
		final Cursor cursor = DBUtil.query(this.database, stmt, false,
			null);
		try {
			final int destinationIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"destination");
			final int portIndex = CursorUtil.getColumnIndexOrThrow(cursor, "port");
			// The table column misc_information feeds the miscInformation field of CacheEntry.
			final int miscInformationIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"misc_information");
			final int protocolIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"protocol");
			final int regionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "regionId");
			final CacheEntry result;
			// Only the first row is read. If several rows share the region and protocol, which one
			// comes first is not fixed, since the query has no ORDER BY. With no row, the method
			// returns null.
			if (cursor.moveToFirst()) {
				final String _tmpDestination;
				if (cursor.isNull(destinationIndex)) {
					_tmpDestination = null;
				} else {
					_tmpDestination = cursor.getString(destinationIndex);
				}
				final int _tmpPort;
				_tmpPort = cursor.getInt(portIndex);
				final String _tmpMiscInformation;
				if (cursor.isNull(miscInformationIndex)) {
					_tmpMiscInformation = null;
				} else {
					_tmpMiscInformation = cursor.getString(miscInformationIndex);
				}
				final String _tmpProtocol;
				if (cursor.isNull(protocolIndex)) {
					_tmpProtocol = null;
				} else {
					_tmpProtocol = cursor.getString(protocolIndex);
				}
				final int _tmpRegionId;
				_tmpRegionId = cursor.getInt(regionIdIndex);
				// The constructor order is (regionId, protocol, destination, port,
				// miscInformation), which differs from the insert column order.
				result =
					new CacheEntry(_tmpRegionId, _tmpProtocol, _tmpDestination,
						_tmpPort, _tmpMiscInformation);
			} else {
				result = null;
			}
			return result;
		} finally {
			cursor.close();
			stmt.release();
		}
	}
}
