/*
 * Dialog click listener with three shared instances selected by type code. No case performs an
 * action, so a click only lets the dialog close.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.selralor.eclipsevpn.coreui.MainActivity;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

public final class FlagSetClickListener implements DialogInterface.OnClickListener {
    /**
     * MAIN is type 0 and reads MainActivity state, SETTINGS is type 1 and reads SettingsFragment,
     * and DEFAULT is type 2 and does nothing.
     */
    public static final FlagSetClickListener MAIN = new FlagSetClickListener(0);

    public static final FlagSetClickListener SETTINGS = new FlagSetClickListener(1);

    public static final FlagSetClickListener DEFAULT = new FlagSetClickListener(2);

    /**
     * Set once in the constructor. Any value other than 0 or 1 falls into the default case.
     */
    public final int type;

    public FlagSetClickListener(int i) {
        this.type = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only the static fields are read; the values are unused.
        switch (this.type) {
            case 0: {
                boolean finished = MainActivity.animationFinished;
                return;
            }
            case 1: {
                int value = SettingsFragment.DEFAULT_INT;
                return;
            }
            default:
                return;
        }
    }
}
