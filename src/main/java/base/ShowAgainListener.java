package base;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.base.DialogAction;

/**
 * The "don't show again" button of a warning: stores key=false, so the warning is not shown any
 * more, and runs the action the warning stood before.
 */
public final class ShowAgainListener implements DialogInterface.OnClickListener {
    public final SharedPreferences preferences;
    public final String key;
    public final DialogAction action;

    public ShowAgainListener(SharedPreferences preferences, String key, DialogAction action) {
        this.preferences = preferences;
        this.key = key;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        preferences.edit().putBoolean(key, false).apply();
        action.perform();
    }
}
