package app.dao;

import android.database.Cursor;

import app.async.w;

import java.util.ArrayList;
import java.util.List;

public final class DynamicIpDaoImpl implements DynamicIpDao {
	/** Database of this DAO instance */
	public final f1.r_2 database;

	/** Insertion adapter used for insertion of {@link DynamicIp} */
	public final f1.i_2 insertionAdapter;

	/** Adapter used for deletion of {@link DynamicIp} */
	public final f1.i_2 deletionAdapter;

	/** Statement used for deletion */
	public final w deleteByRegionStatement;

	public DynamicIpDaoImpl(final f1.r_2 database) {
		this.database = database;
		this.insertionAdapter = new f1.i_2(database) {
			@Override
			public String c() {
				// nullif binds an id of 0 as NULL; the seven placeholders follow this column list,
				// not the constructor order.
				return "INSERT OR ABORT INTO `dynamic_ips`"
					+ " (`id`,`ipAddress`,`expirationDate`,`ipType`,`port`,`protocol`,`regionId`) VALUES " + "(nullif(?, 0),?,?,?,?,?,?)";
			}

			@Override
			public void e(final j1.e statement, final Object entity) {
				final DynamicIp value = (DynamicIp) entity;
				// Indices 1 to 7 must stay aligned with the column list in c.
				statement.C(1, value.dynamicIpId);
				if (value.ipAddress == null) {
					statement.p(2);
				} else {
					statement.k(2, value.ipAddress);
				}
				statement.C(3, value.expirationDate);
				if (value.ipType == null) {
					statement.p(4);
				} else {
					statement.k(4, value.ipType);
				}
				statement.C(5, value.port);
				if (value.protocol == null) {
					statement.p(6);
				} else {
					statement.k(6, value.protocol);
				}
				statement.C(7, value.regionId);
			}
		};

		this.deletionAdapter = new f1.i_2(database) {
			@Override
			public String c() {
				// Rows are matched by id alone; the other fields of the passed entries are
				// ignored.
				return "DELETE FROM `dynamic_ips` WHERE `id` = ?";
			}

			@Override
			public void e(final j1.e statement, final Object entity) {
				statement.C(1, ((DynamicIp) entity).dynamicIpId);
			}
		};

		this.deleteByRegionStatement = new w(database) {
			@Override
			public String c() {
				return "DELETE FROM dynamic_ips WHERE regionId=?";
			}
		};
	}

	@Override
	public void insert(final DynamicIp key) {
		this.database.b();
		this.database.a();
		// m is reached only when the insert returns normally; j runs in finally either way.
		this.database.i();
		try {
			this.insertionAdapter.g(key);
			this.database.m();
		} finally {
			this.database.j();
		}
	}

	@Override
	public void delete(final DynamicIp... keys) {
		this.database.b();
		this.database.a();
		this.database.i();
		try {
			// Every entry in keys goes through the adapter between the same i and m calls.
			this.deletionAdapter.f(keys);
			this.database.m();
		} finally {
			this.database.j();
		}
	}

	@Override
	public void deleteByRegionId(final int regionId) {
		this.database.b();
		// The statement is taken before i and handed back with d after j, even when n throws.
		final j1.e stmt = this.deleteByRegionStatement.a();
		int argIndex = 1;
		stmt.C(argIndex, regionId);
		this.database.a();
		this.database.i();
		try {
			stmt.n();
			this.database.m();
		} finally {
			this.database.j();
			this.deleteByRegionStatement.d(stmt);
		}
	}

	@Override
	public List<DynamicIp> getByIpType(final String ipType) {
		final String sql =
			"SELECT * FROM dynamic_ips WHERE ipType=? ORDER BY expirationDate";
		// The second argument matches the number of ? placeholders, here one.
		final f1.t_2 stmt = f1.t_2.a(sql, 1);
		int argIndex = 1;
		stmt.k(argIndex, ipType);
		this.database.b();
		final Cursor cursor = h1.c_2.a(this.database, stmt, false,
			null);
		try {
			// Columns are looked up by name, so SELECT * works with any column order in the table.
			final int idIndex = h1.b_2.a(cursor, "id");
			final int ipAddressIndex = h1.b_2.a(cursor,
				"ipAddress");
			final int expirationDateIndex = h1.b_2.a(cursor,
				"expirationDate");
			final int ipTypeIndex = h1.b_2.a(cursor, "ipType");
			final int portIndex = h1.b_2.a(cursor, "port");
			final int protocolIndex = h1.b_2.a(cursor,
				"protocol");
			final int regionIdIndex = h1.b_2.a(cursor, "regionId");
			// The list is presized from getCount; no matching rows yields an empty list, never
			// null.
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
				// regionId and port are both int, and ipType and protocol both String, so swapped
				// arguments still compile.
				final DynamicIp _item =
					new DynamicIp(_tmpIpAddress, _tmpExpirationDate,
						_tmpIpType, _tmpRegionId, _tmpProtocol, _tmpPort);
				// The id is not a constructor parameter, so it is assigned afterwards.
				_item.dynamicIpId = cursor.getInt(idIndex);
				result.add(_item);
			}
			return result;
		} finally {
			// The cursor is closed and the statement released even if reading a row throws.
			cursor.close();
			stmt.d();
		}
	}

	@Override
	public List<DynamicIp> getByIpTypeAndRegionId(final String ipType,
		final int regionId) {
		// Same row mapping as getByIpType; column or constructor changes must be made in all three
		// queries.
		final String sql =
			"SELECT * FROM dynamic_ips WHERE ipType=? AND regionId=? ORDER BY expirationDate";
		// Two placeholders: ipType first, then regionId.
		final f1.t_2 stmt = f1.t_2.a(sql, 2);
		int argIndex = 1;
		stmt.k(argIndex, ipType);
		argIndex = 2;
		stmt.C(argIndex, regionId);
		this.database.b();
		final Cursor cursor = h1.c_2.a(this.database, stmt, false,
			null);
		try {
			final int idIndex = h1.b_2.a(cursor, "id");
			final int ipAddressIndex = h1.b_2.a(cursor,
				"ipAddress");
			final int expirationDateIndex = h1.b_2.a(cursor,
				"expirationDate");
			final int ipTypeIndex = h1.b_2.a(cursor, "ipType");
			final int portIndex = h1.b_2.a(cursor, "port");
			final int protocolIndex = h1.b_2.a(cursor,
				"protocol");
			final int regionIdIndex = h1.b_2.a(cursor, "regionId");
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
			stmt.d();
		}
	}

	@Override
	public List<DynamicIp> getByIpTypeRegionIdAndProtocol(final String ipType,
		final int regionId, final String protocol) {
		final String sql =
			"SELECT * FROM dynamic_ips WHERE ipType=? and regionId=? and protocol=? ORDER BY expirationDate";
		final f1.t_2 stmt = f1.t_2.a(sql, 3);
		int argIndex = 1;
		stmt.k(argIndex, ipType);
		argIndex = 2;
		stmt.C(argIndex, regionId);
		argIndex = 3;
		if (protocol == null) {
			stmt.p(argIndex);
		} else {
			stmt.k(argIndex, protocol);
		}
		this.database.b();
		final Cursor cursor = h1.c_2.a(this.database, stmt, false,
			null);
		try {
			final int idIndex = h1.b_2.a(cursor, "id");
			final int ipAddressIndex = h1.b_2.a(cursor,
				"ipAddress");
			final int expirationDateIndex = h1.b_2.a(cursor,
				"expirationDate");
			final int ipTypeIndex = h1.b_2.a(cursor, "ipType");
			final int portIndex = h1.b_2.a(cursor, "port");
			final int protocolIndex = h1.b_2.a(cursor,
				"protocol");
			final int regionIdIndex = h1.b_2.a(cursor, "regionId");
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
			stmt.d();
		}
	}
}
