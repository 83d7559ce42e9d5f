package dialogs;

import android.content.DialogInterface;

/**
 * Dialog buttons of the proxy settings screen that only close their dialog: OK on the "proxy app
 * uninstalled" alert, Cancel on the "stop the VPN first" question.
 */
public final class DialogClickListeners implements DialogInterface.OnClickListener {
    public static final DialogClickListeners UNINSTALLED_APP_OK = new DialogClickListeners();
    public static final DialogClickListeners PROXY_SWITCH_CANCEL = new DialogClickListeners();

    private DialogClickListeners() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog closes by itself; nothing else changes.
    }
}
