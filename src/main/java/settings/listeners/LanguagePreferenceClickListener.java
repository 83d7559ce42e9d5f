package settings.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

/**
 * The language dialog of "override_locale" (the used branch of CallbackDelegate kind 2, which stays
 * out of the build with its library branches): a radio list of the default and language_labels,
 * applied by ApplyLocaleListener. fragment.connecting keeps a second dialog from opening while one
 * shows; ResetDismissFlagListener clears it on dismissal.
 */
public final class LanguagePreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public LanguagePreferenceClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (fragment.connecting) {
            return false;
        }
        fragment.connecting = true;
        Context context = fragment.requireContext();
        int theme = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? R.style.DialogTheme_Rtl : R.style.DialogTheme_Ltr;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, theme));
        builder.setCancelable(false);
        String[] labels = fragment.getResources().getStringArray(R.array.language_labels);
        // Labels and keys are paired by index.
        String[] keys = fragment.getResources().getStringArray(R.array.language_keys);
        Context ctx = builder.getContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.radio_dialog, null);
        RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        String defaultKey = fragment.getString(R.string.language_default_key);
        RadioButton defaultButton = new AppCompatRadioButton(ctx, null);
        defaultButton.setText(fragment.getString(R.string.language_default));
        // A resource id as the view id, so it can't clash with the index ids of the languages.
        defaultButton.setId(R.string.language_default);
        radioGroup.addView(defaultButton);
        defaultButton.toggle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String current = prefs.getString("override_locale", defaultKey);
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new AppCompatRadioButton(ctx, null);
            button.setText(labels[i]);
            button.setId(i);
            radioGroup.addView(button);
            if (current.equals(keys[i])) {
                button.toggle();
            }
        }
        builder.setView(view);
        builder.setOnDismissListener(new ResetDismissFlagListener(fragment));
        AlertDialog dialog = builder.create();
        ((Button) view.findViewById(R.id.button))
                .setOnClickListener(new ApplyLocaleListener(fragment, radioGroup, prefs, defaultKey, keys, current, dialog));
        dialog.show();
        return true;
    }
}
