package app.dao;

import java.util.List;

/** DAO for the "config_server" table */
public interface ConfigServerDao {
	/**
	 * Removes every row with this regionId; later getByRegionId calls then return an empty list.
	 */
	void deleteByRegionId(int regionId);

	void insert(ConfigServer entry);

	List<ConfigServer> getByRegionId(int regionId);

	void deleteAll();
}
