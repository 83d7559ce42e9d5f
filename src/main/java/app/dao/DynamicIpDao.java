/*
 * Declares the operations on stored DynamicIp rows: insertion, deletion by entity or by region,
 * and lookups by IP type, optionally narrowed by region and protocol.
 */
package app.dao;

import java.util.List;

public interface DynamicIpDao {
	public void insert(final DynamicIp key);

	public void delete(final DynamicIp... keys);

	public void deleteByRegionId(final int regionId);

	public List<DynamicIp> getByIpType(final String ipType);

	public List<DynamicIp> getByIpTypeAndRegionId(final String ipType, final int regionId);

	public List<DynamicIp> getByIpTypeRegionIdAndProtocol(final String ipType, final int regionId,
		final String protocol);
}
