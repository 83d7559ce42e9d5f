package app.dao;

/**
 * One endpoint_details row: where a region is reached with one protocol ("obfs", "udp" or "tcp").
 */
public class CacheEntry {
    public final int regionId;
    public final String protocol;
    public final String destination;
    public final int port;
    public final String miscInformation;

    public CacheEntry(int regionId, String protocol, String destination, int port, String miscInformation) {
        this.regionId = regionId;
        this.protocol = protocol;
        this.destination = destination;
        this.port = port;
        this.miscInformation = miscInformation;
    }
}
