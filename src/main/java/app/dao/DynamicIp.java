package app.dao;

public class DynamicIp {
	/** Auto-generated id, 0 when not set */
	public int dynamicIpId;

	/** IP address */
	public final String ipAddress;

	/** Expiration date */
	public final long expirationDate;

	/** Type of the IP */
	public final String ipType;

	/** Port number */
	public final int port;

	/** Protocol */
	public final String protocol;

	/** Region id */
	public final int regionId;

	/**
	 * Parameters run ipAddress, expirationDate, ipType, regionId, protocol, port, unlike the field
	 * order; dynamicIpId stays 0 until assigned.
	 */
	public DynamicIp(String ipAddress, long expirationDate, String ipType,  int regionId, String protocol, int port) {
		this.ipAddress = ipAddress;
		this.expirationDate = expirationDate;
		this.ipType = ipType;
		this.regionId = regionId;
		this.protocol = protocol;
		this.port = port;
	}
}
