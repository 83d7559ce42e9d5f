package prefs;

import android.content.SharedPreferences;

/** A named preference that reads as {@link #defaultValue} while it is unset. */
public class DefaultPrefKey<T> extends PrefKey<T> {
    public final T defaultValue;

    public DefaultPrefKey(String name, T defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
    }

    @Override
    T read(SharedPreferences prefs) {
        return prefs.contains(name) ? super.read(prefs) : defaultValue;
    }
}
