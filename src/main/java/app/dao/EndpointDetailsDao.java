/*
 * Declares insert, region delete and region-and-protocol lookup of CacheEntry rows.
 */
package app.dao;

public interface EndpointDetailsDao {
	public CacheEntry getByRegionIdAndProtocol(final int regionId, final String protocol);

	public void deleteByRegionId(final int regionId);

	public void insert(final CacheEntry endpointDetails);
}
