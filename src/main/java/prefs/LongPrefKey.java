package prefs;

import android.content.SharedPreferences;

/** A long preference, stored with putLong so that getLong(name, …) reads it too. */
public class LongPrefKey extends DefaultPrefKey<Long> {
    public LongPrefKey(String name, long defaultValue) {
        super(name, defaultValue);
    }

    @Override
    Long read(SharedPreferences prefs) {
        return prefs.getLong(name, defaultValue);
    }
}
