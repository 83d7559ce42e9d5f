/*
 * Implements the dynamic_ips DAO on a Room database. The constructor builds one insertion adapter,
 * one delete-by-id adapter and one shared delete-by-region statement, and every call reuses them.
 * Each write asserts it is off the main thread and outside a suspending transaction, then runs
 * inside its own transaction. The three lookups differ only in their WHERE clause and bound
 * arguments; all of them sort by expirationDate and map each row to a DynamicIp the same way.
 */
package app.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class DynamicIpDaoImpl implements DynamicIpDao {
	/** Database of this DAO instance */
	public final RoomDatabase database;

	/** Insertion adapter used for insertion of {@link DynamicIp} */
	public final EntityInsertionAdapter insertionAdapter;

	/** Adapter used for deletion of {@link DynamicIp} */
	public final EntityDeletionOrUpdateAdapter deletionAdapter;

	/** Statement used for deletion */
	public final SharedSQLiteStatement deleteByRegionStatement;

	public DynamicIpDaoImpl(final RoomDatabase database) {
		this.database = database;
		this.insertionAdapter = new EntityInsertionAdapter(database) {
			@Override
			public String createQuery() {
				// nullif(?, 0) binds NULL in place of an id of 0 so the table can fill the id.
				// INSERT OR ABORT throws on a constraint conflict, so the transaction in insert is
				// not marked successful.
				return "INSERT OR ABORT INTO `dynamic_ips`"
					+ " (`id`,`ipAddress`,`expirationDate`,`ipType`,`port`,`protocol`,`regionId`) VALUES " + "(nullif(?, 0),?,?,?,?,?,?)";
			}

			@Override
			public void bind(final SupportSQLiteStatement statement, final Object entity) {
				final DynamicIp value = (DynamicIp) entity;
				// Bind indexes follow the column order of createQuery: id, ipAddress,
				// expirationDate, ipType, port, protocol, regionId. This differs from the
				// DynamicIp constructor order.
				statement.bindLong(1, value.dynamicIpId);
				if (value.ipAddress == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, value.ipAddress);
				}
				statement.bindLong(3, value.expirationDate);
				if (value.ipType == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, value.ipType);
				}
				statement.bindLong(5, value.port);
				if (value.protocol == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, value.protocol);
				}
				statement.bindLong(7, value.regionId);
			}
		};

		this.deletionAdapter = new EntityDeletionOrUpdateAdapter(database) {
			@Override
			public String createQuery() {
				// Rows are matched by id alone, so the other fields of a passed DynamicIp play no
				// part in what gets deleted.
				return "DELETE FROM `dynamic_ips` WHERE `id` = ?";
			}

			@Override
			public void bind(final SupportSQLiteStatement statement, final Object entity) {
				statement.bindLong(1, ((DynamicIp) entity).dynamicIpId);
			}
		};

		this.deleteByRegionStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM dynamic_ips WHERE regionId=?";
			}
		};
	}

	@Override
	public void insert(final DynamicIp key) {
		this.database.assertNotSuspendingTransaction();
		this.database.assertNotMainThread();
		// setTransactionSuccessful is reached only when the insert returns normally; endTransaction runs in finally either way.
		this.database.beginTransaction();
		try {
			this.insertionAdapter.insert(key);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public void delete(final DynamicIp... keys) {
		this.database.assertNotSuspendingTransaction();
		this.database.assertNotMainThread();
		this.database.beginTransaction();
		try {
			// handleMultiple binds and runs the delete once per key, all inside this transaction,
			// so either every delete commits or none does; an empty keys array changes nothing.
			this.deletionAdapter.handleMultiple(keys);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public void deleteByRegionId(final int regionId) {
		this.database.assertNotSuspendingTransaction();
		// The statement is taken before beginTransaction and handed back with release after endTransaction, even when executeUpdateDelete throws.
		final SupportSQLiteStatement stmt = this.deleteByRegionStatement.acquire();
		int argIndex = 1;
		// acquire can return the shared statement, so the region id is rebound before each use.
		stmt.bindLong(argIndex, regionId);
		this.database.assertNotMainThread();
		this.database.beginTransaction();
		try {
			stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.deleteByRegionStatement.release(stmt);
		}
	}

	@Override
	public List<DynamicIp> getByIpType(final String ipType) {
		final String sql =
			"SELECT * FROM dynamic_ips WHERE ipType=? ORDER BY expirationDate";
		// A pooled query sized for one argument; it goes back to the pool with release after the
		// cursor is closed.
		final RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(sql, 1);
		int argIndex = 1;
		stmt.bindString(argIndex, ipType);
		this.database.assertNotSuspendingTransaction();
		final Cursor cursor = DBUtil.query(this.database, stmt, false,
			null);
		try {
			// Every column index is resolved by name before reading; a column missing from the
			// result throws here.
			final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
			final int ipAddressIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"ipAddress");
			final int expirationDateIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"expirationDate");
			final int ipTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ipType");
			final int portIndex = CursorUtil.getColumnIndexOrThrow(cursor, "port");
			final int protocolIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"protocol");
			final int regionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "regionId");
			final List<DynamicIp> result =
				new ArrayList<DynamicIp>(cursor.getCount());
			// One DynamicIp is built per row; with no matching row the loop never runs and an
			// empty list is returned.
			while (cursor.moveToNext()) {
				final String _tmpIpAddress;
				if (cursor.isNull(ipAddressIndex)) {
					_tmpIpAddress = null;
				} else {
					_tmpIpAddress = cursor.getString(ipAddressIndex);
				}
				final long _tmpExpirationDate;
				_tmpExpirationDate = cursor.getLong(expirationDateIndex);
				final String _tmpIpType;
				if (cursor.isNull(ipTypeIndex)) {
					_tmpIpType = null;
				} else {
					_tmpIpType = cursor.getString(ipTypeIndex);
				}
				final int _tmpRegionId;
				_tmpRegionId = cursor.getInt(regionIdIndex);
				final String _tmpProtocol;

				if (cursor.isNull(protocolIndex)) {
					_tmpProtocol = null;
				} else {
					_tmpProtocol = cursor.getString(protocolIndex);
				}
				final int _tmpPort;
				_tmpPort = cursor.getInt(portIndex);
				// The constructor takes (ipAddress, expirationDate, ipType, regionId, protocol,
				// port), not the table's column order, so arguments must be passed by meaning, not
				// position.
				final DynamicIp _item =
					new DynamicIp(_tmpIpAddress, _tmpExpirationDate,
						_tmpIpType, _tmpRegionId, _tmpProtocol, _tmpPort);
				// The id is not a constructor argument, so it is set on the object after it is
				// built.
				_item.dynamicIpId = cursor.getInt(idIndex);
				result.add(_item);
			}
			return result;
		} finally {
			cursor.close();
			stmt.release();
		}
	}

	@Override
	public List<DynamicIp> getByIpTypeAndRegionId(final String ipType,
		final int regionId) {
		final String sql =
			"SELECT * FROM dynamic_ips WHERE ipType=? AND regionId=? ORDER BY expirationDate";
		// Two placeholders: index 1 takes ipType and index 2 takes regionId, in the order they
		// appear in the SQL.
		final RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(sql, 2);
		int argIndex = 1;
		stmt.bindString(argIndex, ipType);
		argIndex = 2;
		stmt.bindLong(argIndex, regionId);
		this.database.assertNotSuspendingTransaction();
		final Cursor cursor = DBUtil.query(this.database, stmt, false,
			null);
		try {
			final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
			final int ipAddressIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"ipAddress");
			final int expirationDateIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"expirationDate");
			final int ipTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ipType");
			final int portIndex = CursorUtil.getColumnIndexOrThrow(cursor, "port");
			final int protocolIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"protocol");
			final int regionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "regionId");
			final List<DynamicIp> result =
				new ArrayList<DynamicIp>(cursor.getCount());
			while (cursor.moveToNext()) {
				final String _tmpIpAddress;
				if (cursor.isNull(ipAddressIndex)) {
					_tmpIpAddress = null;
				} else {
					_tmpIpAddress = cursor.getString(ipAddressIndex);
				}
				final long _tmpExpirationDate;
				_tmpExpirationDate = cursor.getLong(expirationDateIndex);
				final String _tmpIpType;
				if (cursor.isNull(ipTypeIndex)) {
					_tmpIpType = null;
				} else {
					_tmpIpType = cursor.getString(ipTypeIndex);
				}
				final int _tmpPort;
				_tmpPort = cursor.getInt(portIndex);
				final String _tmpProtocol;
				if (cursor.isNull(protocolIndex)) {
					_tmpProtocol = null;
				} else {
					_tmpProtocol = cursor.getString(protocolIndex);
				}
				final int _tmpRegionId;
				_tmpRegionId = cursor.getInt(regionIdIndex);
				final DynamicIp _item =
					new DynamicIp(_tmpIpAddress, _tmpExpirationDate,
						_tmpIpType, _tmpRegionId, _tmpProtocol, _tmpPort);
				_item.dynamicIpId = cursor.getInt(idIndex);
				result.add(_item);
			}
			return result;
		} finally {
			cursor.close();
			stmt.release();
		}
	}

	@Override
	public List<DynamicIp> getByIpTypeRegionIdAndProtocol(final String ipType,
		final int regionId, final String protocol) {
		final String sql =
			"SELECT * FROM dynamic_ips WHERE ipType=? and regionId=? and protocol=? ORDER BY expirationDate";
		// Three placeholders, bound in SQL order: ipType, regionId, protocol.
		final RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(sql, 3);
		int argIndex = 1;
		stmt.bindString(argIndex, ipType);
		argIndex = 2;
		stmt.bindLong(argIndex, regionId);
		argIndex = 3;
		// A null protocol is bound as SQL NULL, and protocol = NULL is never true in SQL, so a
		// null protocol returns an empty list.
		if (protocol == null) {
			stmt.bindNull(argIndex);
		} else {
			stmt.bindString(argIndex, protocol);
		}
		this.database.assertNotSuspendingTransaction();
		final Cursor cursor = DBUtil.query(this.database, stmt, false,
			null);
		try {
			final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
			final int ipAddressIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"ipAddress");
			final int expirationDateIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"expirationDate");
			final int ipTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ipType");
			final int portIndex = CursorUtil.getColumnIndexOrThrow(cursor, "port");
			final int protocolIndex = CursorUtil.getColumnIndexOrThrow(cursor,
				"protocol");
			final int regionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "regionId");
			final List<DynamicIp> result =
				new ArrayList<DynamicIp>(cursor.getCount());
			while (cursor.moveToNext()) {
				final String _tmpIpAddress;
				if (cursor.isNull(ipAddressIndex)) {
					_tmpIpAddress = null;
				} else {
					_tmpIpAddress = cursor.getString(ipAddressIndex);
				}
				final long _tmpExpirationDate;
				_tmpExpirationDate = cursor.getLong(expirationDateIndex);
				final String _tmpIpType;
				if (cursor.isNull(ipTypeIndex)) {
					_tmpIpType = null;
				} else {
					_tmpIpType = cursor.getString(ipTypeIndex);
				}
				final int _tmpPort;
				_tmpPort = cursor.getInt(portIndex);
				final String _tmpProtocol;
				if (cursor.isNull(protocolIndex)) {
					_tmpProtocol = null;
				} else {
					_tmpProtocol = cursor.getString(protocolIndex);
				}
				final int _tmpRegionId;
				_tmpRegionId = cursor.getInt(regionIdIndex);
				// The same constructor argument order as in the other lookups applies: regionId
				// comes before protocol and port.
				final DynamicIp _item =
					new DynamicIp(_tmpIpAddress, _tmpExpirationDate,
						_tmpIpType, _tmpRegionId, _tmpProtocol, _tmpPort);
				_item.dynamicIpId = cursor.getInt(idIndex);
				result.add(_item);
			}
			return result;
		} finally {
			cursor.close();
			stmt.release();
		}
	}
}
