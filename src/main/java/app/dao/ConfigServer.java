package app.dao;

public class ConfigServer {
	/** Auto-generated id, 0 when not set */
	public int configServerId;
	/** Region id */
	public final int regionId;
	/** Address */
	public final String address;

	/**
	 * configServerId stays 0 here, which the insert binds as NULL through nullif.
	 */
	public ConfigServer(int regionId, String address) {
		this.regionId = regionId;
		this.address = address;
	}
}
