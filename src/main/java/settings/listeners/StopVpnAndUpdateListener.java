/*
 * Dialog button handler that broadcasts STOP to the tunnel service and inverts the given switch.
 * It then shows the message resource chosen by the creator as a snackbar on the fragment's view.
 */
package settings.listeners;

import android.content.DialogInterface;

import androidx.preference.SwitchPreference;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

import app.util.DialogHelper;

public final class StopVpnAndUpdateListener implements DialogInterface.OnClickListener {
	public final SettingsFragment fragment;
	public final SwitchPreference switchPref;
	public final int messageRes;

	public StopVpnAndUpdateListener(SettingsFragment fragment, SwitchPreference switchPref,
			int messageRes) {
		this.fragment = fragment;
		this.switchPref = switchPref;
		this.messageRes = messageRes;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		fragment.broadcastAction("com.example.android.VirtualPrivateNetworkService.STOP");
		// Inverts the switch's current state at the moment of the click.
		switchPref.setChecked(!switchPref.isChecked());

		DialogHelper.showSnackbar(fragment.getView(), messageRes, -1);
	}
}
