package app.dao;

import android.database.Cursor;

import app.async.w;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfigServerDaoImpl implements ConfigServerDao {
	/** Database of this DAO instance */
	public final f1.r_2 database;

	/** Insertion adapter used for insertion of {@link ConfigServer} */
	public final f1.i_2
		insertionAdapter;

	/** Statement used for deletion */
	public final w deleteByRegionStatement;
	public final w deleteAllStatement;

	public ConfigServerDaoImpl(final f1.r_2 database) {
		this.database = database;
		this.insertionAdapter = new f1.i_2(database) {
			@Override
			public String c() {
				// nullif binds an id of 0 as NULL; OR ABORT makes a constraint conflict fail with
				// an error instead of replacing the row.
				return "INSERT OR ABORT INTO " + "`config_server`"
					+ " (`configServerId`,`regionId`,`address`) VALUES (nullif(?, 0),?,?)";
			}

			@Override
			public void e(final j1.e statement, final Object value) {
				final ConfigServer entry = (ConfigServer) value;
				statement.C(1, entry.configServerId);
				statement.C(2, entry.regionId);
				// A null address is bound with p and comes back as null from getByRegionId.
				if (entry.address == null) {
					statement.p(3);
				} else {
					statement.k(3, entry.address);
				}
			}
		};
		new AtomicBoolean(false);
		new AtomicBoolean(false);

		this.deleteByRegionStatement = new w(database) {
			@Override
			public String c() {
				return "DELETE FROM config_server WHERE regionId=?";
			}
		};

		this.deleteAllStatement = new w(database) {
			@Override
			public String c() {
				return "DELETE FROM config_server";
			}
		};
	}

	@Override
	public void insert(final ConfigServer entry) {
		this.database.b();
		this.database.a();
		this.database.i();
		try {
			this.insertionAdapter.g(entry);
			// m is reached only when the insert returns normally; j still runs in finally either
			// way.
			this.database.m();
		} finally {
			this.database.j();
		}
	}

	@Override
	public void deleteByRegionId(final int regionId) {
		this.database.b();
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
			// The statement is handed back with d after j, also when n throws.
			this.deleteByRegionStatement.d(stmt);
		}
	}

	@Override
	public void deleteAll() {
		this.database.b();
		final j1.e stmt = this.deleteAllStatement.a();
		this.database.a();
		this.database.i();
		try {
			stmt.n();
			this.database.m();
		} finally {
			this.database.j();
			this.deleteAllStatement.d(stmt);
		}
	}

	@Override
	public List<ConfigServer> getByRegionId(final int regionId) {
		final String sql =
			"SELECT * FROM config_server WHERE regionId=?";
		// The 1 matches the single ? placeholder in sql.
		final f1.t_2 stmt = f1.t_2.a(sql, 1);
		int argIndex = 1;
		stmt.C(argIndex, regionId);
		this.database.b();
		final Cursor cursor = h1.c_2.a(this.database, stmt, false,
			null);
		try {
			// Columns are found by name, so their order in the table does not matter.
			final int configServerIdIndex = h1.b_2.a(cursor, "configServerId");
			final int regionIdIndex = h1.b_2.a(cursor,
				"regionId");
			final int addressIndex = h1.b_2.a(cursor,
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

				final ConfigServer _item = new ConfigServer(_tmpRegionId, _tmpAddress);
				// The id is set after construction because the constructor does not take it.
				_item.configServerId = cursor.getInt(configServerIdIndex);
				result.add(_item);
			}
			return result;
		} finally {
			cursor.close();
			stmt.d();
		}
	}
}
