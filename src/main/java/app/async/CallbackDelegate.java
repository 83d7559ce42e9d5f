package app.async;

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
import androidx.arch.core.util.Function;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;

import settings.listeners.ApplyLocaleListener;
import settings.listeners.ResetDismissFlagListener;

/**
 * One class serves several callback interfaces. The type of target depends on kind and on which
 * interface method is called, and a mismatch fails with ClassCastException.
 */
public final class CallbackDelegate implements Preference.OnPreferenceClickListener, SynchronizationGuard.CriticalSection,
        Function {

    public final int kind;
    public final Object target;

    public CallbackDelegate(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object apply(Object o) {
        // Runs the SQL string held in target against the given database.
        String sql = (String) target;
        ((SupportSQLiteDatabase) o).execSQL(sql);
        return null;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsFragment fragment = (SettingsFragment) target;
        // The flag stops a second dialog from opening while one is already showing.
        // ResetDismissFlagListener receives the fragment when the dialog is set up.
        if (fragment.languageDialogShown) {
            return false;
        }
        fragment.languageDialogShown = true;
        Context context = fragment.requireContext();
        // Layout direction 1 is right-to-left, which selects the RTL dialog theme.
        int i = context.getResources().getConfiguration().getLayoutDirection() == 1 ? R.style.DialogTheme_Rtl : R.style.DialogTheme_Ltr;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, i));
        builder.setCancelable(false);
        String[] stringArray = fragment.getResources().getStringArray(R.array.language_labels);
        // Labels and keys are paired by index, so language_keys needs at least as many entries as
        // language_labels.
        String[] stringArray2 = fragment.getResources().getStringArray(R.array.language_keys);
        Context ctx = builder.getContext();
        View inflate = LayoutInflater.from(ctx).inflate(R.layout.radio_dialog, null);
        RadioGroup radioGroup = (RadioGroup) inflate.findViewById(R.id.radio_group);
        RadioButton appCompatRadioButton = new AppCompatRadioButton(ctx, null);
        String w = fragment.getString(R.string.language_default_key);
        appCompatRadioButton.setText(fragment.getString(R.string.language_default));
        // Uses a resource id as the view id so the default option cannot clash with the index ids
        // 0..n-1 given to the other options.
        appCompatRadioButton.setId(R.string.language_default);
        radioGroup.addView(appCompatRadioButton);
        // The default option is checked first. A later option whose key matches the stored value
        // is checked instead, and the RadioGroup then unchecks the default.
        appCompatRadioButton.toggle();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
        // With no stored override, the default key is used, so the default option stays checked.
        String string = sharedPreferences.getString("override_locale", w);
        for (int i2 = 0; i2 < stringArray.length; i2++) {
            String str = stringArray[i2];
            String str2 = stringArray2[i2];
            RadioButton appCompatRadioButton2 = new AppCompatRadioButton(ctx, null);
            appCompatRadioButton2.setText(str);
            appCompatRadioButton2.setId(i2);
            radioGroup.addView(appCompatRadioButton2);
            if (string.equals(str2)) {
                appCompatRadioButton2.toggle();
            }
        }
        builder.setView(inflate);
        builder.setOnDismissListener(new ResetDismissFlagListener(fragment));
        // The dialog is created before the apply listener, which needs a reference to it.
        AlertDialog dialog = builder.create();
        ((Button) inflate.findViewById(R.id.button))
                .setOnClickListener(new ApplyLocaleListener(fragment, radioGroup, sharedPreferences, w, stringArray2, string, dialog));
        dialog.show();
        return true;
    }

    @Override
    public Object execute() {
        // Cleans up the events of the store held in target (kind 3).
        return ((EventStore) target).cleanUp();
    }
}
