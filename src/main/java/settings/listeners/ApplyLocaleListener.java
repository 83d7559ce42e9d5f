/*
 * Applies the language picked in a dialog. The checked radio button is mapped to a locale tag. If
 * that tag differs from the original one, it is saved under "override_locale". Then the fragment
 * broadcasts a recreate request, releases the activity's helper, starts a fresh SettingsActivity
 * with action "languageChanged" and finishes the current one. The dialog is dismissed whether or
 * not anything changed.
 */
package settings.listeners;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsActivity;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

public final class ApplyLocaleListener implements View.OnClickListener {
	public final SettingsFragment fragment;
	public final RadioGroup radioGroup;
	public final SharedPreferences prefs;
	public final String currentLocale;
	public final String[] localeTags;
	public final String originalLocale;
	public final AlertDialog dialog;

	public ApplyLocaleListener(SettingsFragment fragment, RadioGroup radioGroup,
		 			SharedPreferences prefs, String currentLocale,
		 			String[] localeTags, String originalLocale,
					AlertDialog dialog) {
		this.fragment = fragment;
		this.radioGroup = radioGroup;
		this.prefs = prefs;
		this.currentLocale = currentLocale;
		this.localeTags = localeTags;
		this.originalLocale = originalLocale;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View button) {
		int index = radioGroup.getCheckedRadioButtonId();
		SharedPreferences.Editor editor = prefs.edit();
		// The checked button's id is compared with R.string.language_default, which maps to
		// currentLocale. Any other id is used directly as the index into localeTags.
		String newLocale = index == R.string.language_default ? currentLocale : localeTags[index];
		// Picking the locale that was already active skips the preference write and the restart,
		// and only dismisses the dialog.
		if (!newLocale.equals(originalLocale)) {
			editor.putString("override_locale", newLocale);
			editor.apply();
			// When the fragment has no activity, the new locale is still stored, but no restart
			// happens.
			if (fragment.getActivity() != null) {
				fragment.broadcastAction("recreate_activity");

				SettingsActivity activity = (SettingsActivity) fragment.getActivity();

				if (activity != null) {
					activity.helper.release();
				}

				Intent intent = new Intent(fragment.requireContext(), SettingsActivity.class);
				intent.setAction("languageChanged");
				fragment.requireActivity().startActivity(intent);

				// Make sure that the old settings activity isn't still around.
				fragment.requireActivity().finish();
			}
		}
		dialog.dismiss();
	}
}
