/*
 * Dialog button handler that broadcasts STOP to the tunnel service and then inverts the given
 * switch. It then opens the activity for the given settings item through the fragment.
 */
package settings.listeners;

import android.content.DialogInterface;

import androidx.preference.SwitchPreference;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

public final class StopVpnAndRetryListener implements DialogInterface.OnClickListener {
	public final SettingsFragment fragment;
	public final SwitchPreference switchPref;
	public final SettingsItem proxy;

	public StopVpnAndRetryListener(SettingsFragment fragment, SwitchPreference switchPref,
			SettingsItem proxy) {
		this.fragment = fragment;
		this.switchPref = switchPref;
		this.proxy = proxy;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		fragment.broadcastAction("com.example.android.VirtualPrivateNetworkService.STOP");
		// Inverts whatever state the switch has when the button is pressed, so a checked switch
		// ends up unchecked.
		switchPref.setChecked(!switchPref.isChecked());
		fragment.launchActivity(proxy);
	}
}
