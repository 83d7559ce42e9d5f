package stubs;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the problem-report (log upload) server, HTTPS on 127.0.0.1 (see
 * {@link LoopbackHttpsServer}). A POST to /cgi-bin/loggingHandler.py with the fields user,
 * metadata, description (Base64), componentError, error, stackTrace and isUpload ("true"/"false")
 * is stored in {@link #reports} and answered 200 with its report number; a report missing a field,
 * with a description that is not Base64 or isUpload not "true"/"false", is answered 400 and not
 * stored; other paths 404. Start: {@code new UploadServerStub().start()} returns the port; point
 * an "Upload_Server" dynamic IP at 127.0.0.1:port.
 */
public final class UploadServerStub extends LoopbackHttpsServer {
    public static final String PATH = "/cgi-bin/loggingHandler.py";
    static final String[] FIELDS = {"user", "metadata", "description", "componentError", "error", "stackTrace", "isUpload"};

    /** The stored reports, each its fields by name (the description decoded). */
    public final List<Map<String, String>> reports = new ArrayList<>();

    @Override
    protected synchronized Reply answer(String path, List<String[]> form, Map<String, String> headers) {
        if (!PATH.equals(path)) return new Reply(404, null);
        Map<String, String> report = new LinkedHashMap<>();
        for (String name : FIELDS) {
            String value = field(form, name);
            if (value == null) return new Reply(400, "missing " + name);
            report.put(name, value);
        }
        if (!"true".equals(report.get("isUpload")) && !"false".equals(report.get("isUpload"))) {
            return new Reply(400, "bad isUpload");
        }
        try {
            report.put("description", new String(Base64.getMimeDecoder().decode(report.get("description")), "UTF-8"));
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return new Reply(400, "bad description");
        }
        reports.add(report);
        return new Reply(200, "report " + reports.size());
    }
}
