/*
 * Dialog click listener with three shared instances for error and split-tunnel dialogs. No case
 * does more than read a static field, so a click only lets the dialog close.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.selralor.eclipsevpn.coreui.ErrorDialogFactory;
import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    /**
     * Instances 0 and 1 behave the same and differ only in their type code.
     */
    public static final NoOpClickListener ERROR_DIALOG = new NoOpClickListener(0);

    public static final NoOpClickListener ERROR_DIALOG_SECONDARY = new NoOpClickListener(1);

    public static final NoOpClickListener SPLIT_TUNNEL = new NoOpClickListener(2);

    /**
     * Any type above 1 uses the SplitTunnelActivity case.
     */
    public final int type;

    public NoOpClickListener(int i) {
        this.type = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only the static fields are read; the values are unused.
        switch (this.type) {
            case 0: {
                int j = ErrorDialogFactory.DEFAULT_INT;
                return;
            }
            case 1: {
                int j = ErrorDialogFactory.DEFAULT_INT;
                return;
            }
            default: {
                int j = SplitTunnelActivity.DEFAULT_INT;
                return;
            }
        }
    }
}
