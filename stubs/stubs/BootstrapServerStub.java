package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the bootstrap server, HTTPS on 127.0.0.1 (see {@link LoopbackHttpsServer}). A POST to
 * /cgi-bin/2/bootstrap answers the server state built from the regions it holds (JSON as the app's
 * ServerState reads it); with requestType=cert and uid=N it answers region N's file-server
 * certificate (PEM). Start: {@code new BootstrapServerStub(regions).start()} returns the port; point
 * a dynamic_ips row of type "Bootstrap" at 127.0.0.1:port.
 */
public final class BootstrapServerStub extends LoopbackHttpsServer {
    public static final String PATH = "/cgi-bin/2/bootstrap";

    public final List<StubRegion> regions = new ArrayList<>();
    /** The update details handed out. */
    public String latestVersion = "1.0";
    public int latestVersionCode = 1;
    public int lastUnexpiredVersionCode = 0;
    public String adoptionDeadline = "";
    /** Firebase topics handed out; null sends none. */
    public List<String> topics;
    public long lastTopicRefresh;
    public String connectionOrder = "obfs,udp,tcp";
    /** Whether the bridge (obfs) relays in the padded record form. */
    public boolean enableJalteNoPadding;
    /** How many server-state requests were answered. */
    public volatile int stateRequests;

    public BootstrapServerStub(List<StubRegion> regions) {
        this.regions.addAll(regions);
    }

    @Override
    protected synchronized Reply answer(String path, List<String[]> form, Map<String, String> headers) {
        if (!PATH.equals(path)) return new Reply(404, null);
        if ("cert".equals(field(form, "requestType"))) {
            String uid = field(form, "uid");
            for (StubRegion region : regions) {
                if (String.valueOf(region.uid).equals(uid)) {
                    try {
                        return new Reply(200, region.fileServerCertPem != null ? region.fileServerCertPem : certificatePem());
                    } catch (Exception e) {
                        return new Reply(500, null);
                    }
                }
            }
            return new Reply(404, null);
        }
        stateRequests++;
        return new Reply(200, serverState());
    }

    private String serverState() {
        StringBuilder json = new StringBuilder("{\"bootstrapList\":[");
        for (int i = 0; i < regions.size(); i++) {
            StubRegion r = regions.get(i);
            if (i > 0) json.append(',');
            json.append("{\"uid\":").append(r.uid)
                    .append(",\"countryCode\":").append(quote(r.countryCode))
                    .append(",\"active\":").append(r.active)
                    .append(",\"userAgent\":").append(quote(r.userAgent))
                    .append(",\"lastCertificateChanged\":").append(r.lastCertificateChanged)
                    .append(",\"lastOVPNTemplateChanged\":").append(r.lastOvpnTemplateChanged)
                    .append(",\"displayNames\":{");
            int n = 0;
            for (Map.Entry<String, String> name : r.displayNames.entrySet()) {
                if (n++ > 0) json.append(',');
                json.append(quote(name.getKey())).append(':').append(quote(name.getValue()));
            }
            json.append("},\"addressList\":[");
            for (int a = 0; a < r.configAddresses.size(); a++) {
                if (a > 0) json.append(',');
                json.append(quote(r.configAddresses.get(a)));
            }
            json.append("]}");
        }
        json.append("],\"androidUpdateDetails\":{\"latestVersion\":").append(quote(latestVersion))
                .append(",\"latestVersionCode\":").append(latestVersionCode)
                .append(",\"lastUnexpiredVersionCode\":").append(lastUnexpiredVersionCode)
                .append(",\"adoptionDeadline\":").append(quote(adoptionDeadline))
                .append("},\"topicConfig\":{\"lastTopicRefresh\":").append(lastTopicRefresh)
                .append(",\"topics\":");
        if (topics == null) {
            json.append("null");
        } else {
            json.append('[');
            for (int t = 0; t < topics.size(); t++) {
                if (t > 0) json.append(',');
                json.append(quote(topics.get(t)));
            }
            json.append(']');
        }
        json.append("},\"connectionOrder\":").append(quote(connectionOrder))
                .append(",\"enableJalteNoPadding\":").append(enableJalteNoPadding).append('}');
        return json.toString();
    }
}
