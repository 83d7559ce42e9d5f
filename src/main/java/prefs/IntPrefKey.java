package prefs;

import android.content.SharedPreferences;

/** An int preference, stored with putInt so that getInt(name, …) reads it too. */
public class IntPrefKey extends DefaultPrefKey<Integer> {
    public IntPrefKey(String name, int defaultValue) {
        super(name, defaultValue);
    }

    @Override
    Integer read(SharedPreferences prefs) {
        return prefs.getInt(name, defaultValue);
    }
}
