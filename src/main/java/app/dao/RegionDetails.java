package app.dao;

/**
 * One RegionDetails row. flagKey holds the region's country code; the other fields are rewritten
 * in place before an update.
 */
public class RegionDetails {
    public int uid;
    public String flagKey;
    public long lastCertificateChanged;
    public long lastOvpnTemplateChanged;
    public String userAgent;
    public boolean active;
    public String ovpnFileServerCert;

    public RegionDetails(int uid, String flagKey, long lastCertificateChanged, long lastOvpnTemplateChanged,
                         String userAgent, boolean active, String ovpnFileServerCert) {
        this.uid = uid;
        this.flagKey = flagKey;
        this.lastCertificateChanged = lastCertificateChanged;
        this.lastOvpnTemplateChanged = lastOvpnTemplateChanged;
        this.userAgent = userAgent;
        this.active = active;
        this.ovpnFileServerCert = ovpnFileServerCert;
    }
}
