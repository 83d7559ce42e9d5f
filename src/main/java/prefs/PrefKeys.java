package prefs;

import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

/**
 * The app's preference keys and the helpers that read and write them. Several keys share their
 * name with code that reads or writes the same preference as a string literal (e.g. "regionList"
 * in ServerPicker), so a name here must not change on its own.
 */
public final class PrefKeys {
    // Server list written by UpdateRetriever, read back by ServerPicker and CountryListObserver.
    public static final PrefKey<String> countryCodeList = new PrefKey<>("regionList");
    public static final PrefKey<String> uidList = new PrefKey<>("uidList");
    /** Prefix of the per-server display names, stored as name + "-" + uid. */
    public static final PrefKey<String> serverDisplayNames = new PrefKey<>("printName");
    public static final IntPrefKey selectedServerUid = new IntPrefKey("selectedRegionUID", -1);
    public static final PrefKey<String> selectedCountryCode = new PrefKey<>("selectedCountryInitial");
    public static final PrefKey<String> selectedDisplayNames = new PrefKey<>("selectedRegionDisplayBackup");
    public static final PrefKey<String> lastConfigServerIpChanged = new PrefKey<>("lastConfigServerIPChanged");
    /** Id of the key group (KeyGroup row) the tunnel config uses. */
    public static final DefaultPrefKey<String> savedCertificate = new DefaultPrefKey<>("savedCertificate", "");
    /** Protocol order, a comma list of mode names. */
    public static final DefaultPrefKey<String> connectionOrder = new DefaultPrefKey<>("connectionOrder", "obfs,udp,tcp");
    public static final DefaultPrefKey<String> sniNames = new DefaultPrefKey<>("sniNames", "");
    public static final PrefKey<String> lastUpdateTime = new PrefKey<>("lastUpdateTime");

    // App version state.
    public static final PrefKey<String> updateUrl = new PrefKey<>("url");
    public static final PrefKey<String> latestVersion = new PrefKey<>("latestVersion");
    public static final IntPrefKey latestVersionCode = new IntPrefKey("latestVersionCode", 0);
    public static final DefaultPrefKey<Boolean> updateAvailable = new DefaultPrefKey<>("updateAvailable", Boolean.FALSE);
    public static final IntPrefKey rollingMinVersionCode = new IntPrefKey("rollingMinVersionCode", 0);
    public static final IntPrefKey lastUnexpiredVersionCode = new IntPrefKey("lastUnexpiredVersionCode", 0);
    public static final DefaultPrefKey<String> adoptionDeadline = new DefaultPrefKey<>("adoptionDeadline", "");

    // Push notifications and debug logs.
    public static final IntPrefKey minutesScatterOnPushNotification = new IntPrefKey("minutesScatterOnPushNotification", 120);
    public static final IntPrefKey minutesScatterBeforeExpiration = new IntPrefKey("minutesScatterBeforeExpiration", 120);
    public static final LongPrefKey lastTopicRefresh = new LongPrefKey("lastTopicRefresh", 0L);
    public static final LongPrefKey lastSendDebugLogs = new LongPrefKey("lastSendDebugLogs", 0L);
    public static final DefaultPrefKey<Boolean> sendDebugLogs = new DefaultPrefKey<>("sendDebugLogs", Boolean.FALSE);
    public static final DefaultPrefKey<Boolean> enableJalteNoPadding = new DefaultPrefKey<>("enableJalteNoPadding", Boolean.FALSE);

    // Settings switches and the connection options.
    /** This install's id: a random UUID, made on the first read and kept. */
    public static final DefaultPrefKey<String> deviceIdKey = new DefaultPrefKey<String>("deviceId", "") {
        @Override
        synchronized String read(SharedPreferences prefs) {
            if (!prefs.contains(name)) {
                prefs.edit().putString(name, UUID.randomUUID().toString()).commit();
            }
            return super.read(prefs);
        }
    };
    public static final DefaultPrefKey<Boolean> PROXY = new DefaultPrefKey<>("proxy_switch_activated", Boolean.FALSE);
    public static final DefaultPrefKey<Boolean> KILL_SWITCH = new DefaultPrefKey<>("kill_switch_activated", Boolean.FALSE);
    public static final DefaultPrefKey<Boolean> SPLIT_TUNNEL = new DefaultPrefKey<>("split_tunnel_activated", Boolean.FALSE);
    /** Non-empty: no net_gateway route is added for the proxy server. */
    public static final DefaultPrefKey<String> ROUTE_OVERRIDE = new DefaultPrefKey<>("routeOverride", "");

    private PrefKeys() {
    }

    /** The stored value, or the key's default while unset. */
    public static <T> T get(SharedPreferences prefs, PrefKey<T> key) {
        return key.read(prefs);
    }

    public static Object getValue(SharedPreferences prefs, PrefKey<?> key) {
        return key.read(prefs);
    }

    /** Writes into the editor with the put method of the value's type; null removes the key. */
    @SuppressWarnings("unchecked")
    public static <T> void put(SharedPreferences.Editor editor, PrefKey<T> key, T value) {
        if (value == null) {
            editor.remove(key.name);
        } else if (key instanceof IntPrefKey) {
            editor.putInt(key.name, ((Number) value).intValue());
        } else if (key instanceof LongPrefKey) {
            editor.putLong(key.name, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(key.name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key.name, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key.name, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key.name, (Float) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key.name, (Set<String>) value);
        } else {
            editor.putString(key.name, value.toString());
        }
    }

    /** Writes one value at once (apply). */
    public static <T> void set(SharedPreferences prefs, PrefKey<T> key, T value) {
        SharedPreferences.Editor editor = prefs.edit();
        put(editor, key, value);
        editor.apply();
    }
}
