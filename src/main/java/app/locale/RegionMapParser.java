package app.locale;

import java.util.HashMap;

/**
 * Reads back a per-region display-name map stored as "key=value" pairs joined by ","
 * (language tag = display name, as UpdateRetriever writes it with EntryFormatter).
 */
public final class RegionMapParser {
    private RegionMapParser() {
    }

    public static HashMap<String, String> parse(String stored) {
        HashMap<String, String> map = new HashMap<>();
        if (stored == null || stored.isEmpty()) {
            return map;
        }
        for (String pair : stored.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }
}
