package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in data: one region as the bootstrap stand-in ({@link BootstrapServerStub}) hands it out:
 * its uid, country code, names per language, whether it is active, its config-server addresses, the
 * user agent its configuration requests carry, and the PEM certificate of its file server (null:
 * the loopback certificate that the stand-ins present).
 */
public final class StubRegion {
    public final int uid;
    public final String countryCode;
    public final Map<String, String> displayNames = new LinkedHashMap<>();
    public final List<String> configAddresses = new ArrayList<>();
    public boolean active = true;
    public String userAgent = "";
    public String fileServerCertPem;
    public long lastCertificateChanged;
    public long lastOvpnTemplateChanged;

    public StubRegion(int uid, String countryCode) {
        this.uid = uid;
        this.countryCode = countryCode;
    }

    public StubRegion name(String language, String name) {
        displayNames.put(language, name);
        return this;
    }

    public StubRegion address(String address) {
        configAddresses.add(address);
        return this;
    }
}
