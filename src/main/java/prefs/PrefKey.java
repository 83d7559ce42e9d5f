package prefs;

import android.content.SharedPreferences;

/**
 * A named preference without a default: reading an unset key gives null. The value keeps the type
 * it was stored with, so a key read here can also be read with a literal getString/getInt/...
 */
public class PrefKey<T> {
    public final String name;

    public PrefKey(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    T read(SharedPreferences prefs) {
        return (T) prefs.getAll().get(name);
    }
}
