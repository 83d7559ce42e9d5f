package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in of a region's configuration (file) server, HTTPS on 127.0.0.1 (see
 * {@link LoopbackHttpsServer}). A POST to /cgi-bin/2/requestManager with one requestType per field
 * (obfs, udp, tcp, auth, id) answers a JSON object with those fields of the configuration it
 * holds and no others; with no known field asked it answers 404. Start:
 * {@code new ConfigServerStub(fields).start()} returns the port; point the region's
 * "Ovpn_File_Server" dynamic IP or config_server address at 127.0.0.1:port.
 */
public final class ConfigServerStub extends LoopbackHttpsServer {
    public static final String PATH = "/cgi-bin/2/requestManager";

    /** The region's configuration texts by field name (obfs, udp, tcp, auth, id). */
    public final Map<String, String> fields = new LinkedHashMap<>();
    /** The requestType values of the last request and its User-Agent. */
    public volatile List<String> lastRequestTypes = new ArrayList<>();
    public volatile String lastUserAgent;

    public ConfigServerStub(Map<String, String> fields) {
        this.fields.putAll(fields);
    }

    @Override
    protected synchronized Reply answer(String path, List<String[]> form, Map<String, String> headers) {
        if (!PATH.equals(path)) return new Reply(404, null);
        List<String> asked = new ArrayList<>();
        for (String[] pair : form) {
            if ("requestType".equals(pair[0])) asked.add(pair[1].toLowerCase(Locale.ROOT));
        }
        lastRequestTypes = asked;
        lastUserAgent = headers.get("user-agent");
        StringBuilder json = new StringBuilder("{");
        for (String name : asked) {
            String value = fields.get(name);
            if (value == null) continue;
            if (json.length() > 1) json.append(',');
            json.append(quote(name)).append(':').append(quote(value));
        }
        if (json.length() == 1) return new Reply(404, null);
        return new Reply(200, json.append('}').toString());
    }
}
