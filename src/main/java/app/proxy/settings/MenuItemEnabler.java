/*
 * Re-enables a stored menu item when a dialog button is clicked, so an item disabled while a
 * dialog is open becomes usable again. Both mode branches end by enabling the item; the default
 * branch first checks that the item is non-null.
 */
package app.proxy.settings;

import android.content.DialogInterface;
import android.view.MenuItem;

import com.selralor.eclipsevpn.proxies.ui.ProxyAppExclusionActivity;
import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MenuItemEnabler implements DialogInterface.OnClickListener {
    public final MenuItem item;

    public final int mode;

    public MenuItemEnabler(MenuItem item, int mode) {
        this.mode = mode;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The mode only changes which activity constant is read and whether the null check runs;
        // the result is the same.
        switch (this.mode) {
        case 0:
            MenuItem menuItem = this.item;
            int noFlags = ProxyAppExclusionActivity.NO_FLAGS;
            menuItem.setEnabled(true);
            break;
        default:
            MenuItem enabledItem = this.item;
            int defaultInt = ProxySettingsActivity.DEFAULT_INT;
            Intrinsics.checkNotNullParameter(enabledItem, "$item");
            enabledItem.setEnabled(true);
        }

    }
}
