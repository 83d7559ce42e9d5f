package app.dao;

import android.database.Cursor;

import app.async.w;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EndpointDetailsDaoImpl implements EndpointDetailsDao {
	/** Database of this DAO instance */
	public final f1.r_2 database;

	/** Insertion adapter used for insertion of [CacheEntry] */
	public final f1.i_2 insertionAdapter;

	/** Statement used for deletion */
	public final w deleteByRegionStatement;

	public EndpointDetailsDaoImpl(final f1.r_2 database) {
		this.database = database;
		this.insertionAdapter = new f1.i_2(database) {
			@Override
			public String c() {
				// No id column here, so every row field comes from the entry; OR ABORT makes a
				// constraint conflict fail instead of replacing.
				return "INSERT OR ABORT INTO `endpoint_details` (`destination`,`port`,`misc_information`,`protocol`,`regionId`)"
					+ " VALUES (?,?,?,?,?)";
			}

			@Override
			public void e(final j1.e statement,
				final Object entity) {
				final CacheEntry endpointDetails = (CacheEntry) entity;
				if (endpointDetails.destination == null) {
					statement.p(1);
				} else {
					statement.k(1, endpointDetails.destination);
				}
				// Placeholder indices 1 to 5 follow the column list in c.
				statement.C(2, endpointDetails.port);
				if (endpointDetails.miscInformation == null) {
					statement.p(3);
				} else {
					statement.k(3, endpointDetails.miscInformation);
				}
				if (endpointDetails.protocol == null) {
					statement.p(4);
				} else {
					statement.k(4, endpointDetails.protocol);
				}
				statement.C(5, endpointDetails.regionId);
			}
		};
		new AtomicBoolean(false);
		new AtomicBoolean(false);

		this.deleteByRegionStatement = new w(database) {
			@Override
			public String c() {
				return "DELETE FROM endpoint_details WHERE regionId = ?";
			}
		};
		new AtomicBoolean(false);
	}

	@Override
	public void insert(final CacheEntry endpointDetails) {
		this.database.b();
		this.database.a();
		// m is reached only when the insert returns normally; j runs in finally either way.
		this.database.i();
		try {
			this.insertionAdapter.g(endpointDetails);
			this.database.m();
		} finally {
			this.database.j();
		}
	}

	@Override
	public void deleteByRegionId(final int regionId) {
		this.database.b();
		// The statement taken before i is handed back with d after j, even when n throws.
		final j1.e stmt = this.deleteByRegionStatement.a();
		int argIndex = 1;
		stmt.C(argIndex, regionId);
		this.database.a();
		this.database.i();
		try {
			stmt.n();
			this.database.m();
		}finally {
			this.database.j();
			this.deleteByRegionStatement.d(stmt);
		}
	}

	@Override
	public CacheEntry getByRegionIdAndProtocol(final int regionId,
		final String protocol) {
		final String sql =
			"SELECT * FROM endpoint_details WHERE regionId = ? AND protocol = ?";
		final f1.t_2 stmt = f1.t_2.a(sql, 2);
		int argIndex = 1;
		stmt.C(argIndex, regionId);
		argIndex = 2;
		// A null protocol is bound as NULL; protocol = NULL is never true, so the result is null.
		if (protocol == null) {
			stmt.p(argIndex);
		} else {
			stmt.k(argIndex, protocol);
		}
		this.database.b();
		final Cursor cursor = h1.c_2.a(this.database, stmt, false,
			null);
		try {
			final int destinationIndex = h1.b_2.a(cursor,
				"destination");
			final int portIndex = h1.b_2.a(cursor, "port");
			final int miscInformationIndex = h1.b_2.a(cursor,
				"misc_information");
			final int protocolIndex = h1.b_2.a(cursor,
				"protocol");
			final int regionIdIndex = h1.b_2.a(cursor, "regionId");
			final CacheEntry result;
			// Only the first row is read; no row gives null.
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
				// Constructor order is regionId, protocol, destination, port, misc, unlike the
				// column order.
				result =
					new CacheEntry(_tmpRegionId, _tmpProtocol, _tmpDestination,
						_tmpPort, _tmpMiscInformation);
			} else {
				result = null;
			}
			return result;
		} finally {
			// Cursor and statement are released even if reading the row throws.
			cursor.close();
			stmt.d();
		}
	}
}
