/*
 * Clears the fragment's connecting flag when the dialog it is attached to is dismissed, whether by
 * a button or by cancelling.
 */
package settings.listeners;

import android.content.DialogInterface;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

public final class ResetDismissFlagListener implements DialogInterface.OnDismissListener {
	public final SettingsFragment fragment;

	public ResetDismissFlagListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		fragment.connecting = false;
	}
}
