/*
 * Dialog button handler that broadcasts the service's STOP action. It then shows a snackbar with
 * the item's summary for the fragment's awaitingResult state and resyncs the item's switch.
 */
package settings.listeners;

import android.content.DialogInterface;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

import app.util.DialogHelper;

public final class StopVpnAndDismissListener implements DialogInterface.OnClickListener {
	public final SettingsFragment fragment;
	public final SettingsItem proxy;

	public StopVpnAndDismissListener(SettingsFragment fragment, SettingsItem proxy) {
		this.fragment = fragment;
		this.proxy = proxy;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Stop the running tunnel
		fragment.broadcastAction("com.example.android.VirtualPrivateNetworkService.STOP");

		DialogHelper.showSnackbar(fragment.getView(),
				proxy.getSummaryResIdFor(fragment.awaitingResult),
				-1);
		fragment.syncSwitchState(proxy);
		// Runs the item's own selection hook only after the switch has been resynced.
		proxy.onSelected();
	}
}
