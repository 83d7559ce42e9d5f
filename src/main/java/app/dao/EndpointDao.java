/*
 * Declares storing, deleting and looking up a KeyGroup by client id.
 */
package app.dao;

public interface EndpointDao {
	public void insert(final KeyGroup group);

	public void deleteByClientId(final String clientId);

	public KeyGroup getByClientId(final String clientId);
}
