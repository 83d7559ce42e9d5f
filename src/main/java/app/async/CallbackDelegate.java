/*
 * Routes several callback interfaces through one class, using a fixed target object and an int
 * kind. Each interface method casts target to the type it expects. apply and execute also switch
 * on kind to pick a database or scheduling step. apply either runs an SQL string, clears
 * dropped-event rows and stamps the metrics upload time, or groups cursor rows into a map of sets.
 * onPreferenceClick builds and shows a language picker dialog for a settings fragment. Both fields
 * are final, so each instance is bound to one target for its lifetime.
 */
package app.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.db.SupportDatabase;
import app.messaging.TopicsSync;
import app.messaging.WithinAppConnection;
import app.persistence.EventStore;
import app.persistence.MetricsStore;
import app.persistence.SqlEventStore;
import app.scheduling.Uploader;
import app.scheduling.WorkInitializer;
import app.sync.SynchronizationGuard;
import app.tasks.OnCompleteListener;
import app.tasks.OnSuccessListener;
import app.tasks.Task;
import app.transport.runtime.TransportContext;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.google.firebase.messaging.FirebaseMessaging;

import settings.listeners.ApplyLocaleListener;
import settings.listeners.ResetDismissFlagListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The interface method that is called decides how target is cast, and kind picks the branch inside
 * apply and execute. A kind or target that does not match the called method fails with
 * ClassCastException only when the callback runs.
 */
public final class CallbackDelegate implements Preference.OnPreferenceClickListener, SynchronizationGuard.CriticalSection,
        SqlEventStore.Function, OnSuccessListener, OnCompleteListener {

    /**
     * Read only by apply and execute; onComplete, onSuccess and onPreferenceClick ignore it.
     */
    public final int kind;
    public final Object target;

    public CallbackDelegate(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onComplete(Task task) {
        WithinAppConnection.BindRequest request = (WithinAppConnection.BindRequest) target;
        // The task's result and exception are never read; completion alone finishes the bind
        // request.
        request.finish();
    }

    @Override
    public Object apply(Object o) {
        switch (kind) {
            case 0:
                {
                    // Kind 0 treats target as a complete SQL statement and runs it against the
                    // SupportDatabase passed in.
                    String sql = (String) target;
                    ((SupportDatabase) o).execSQL(sql);
                    return null;
                }
            case 7:
                {
                    SqlEventStore store = (SqlEventStore) target;
                    SQLiteDatabase database = (SQLiteDatabase) o;
                    Objects.requireNonNull(store);
                    // Both statements run on the SQLiteDatabase passed in: every dropped-event row
                    // is deleted, then the store clock's current time is written as the last
                    // metrics upload.
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The time is concatenated into the SQL as a plain number, so only the clock
                    // value varies between calls.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                            .execute();
                    return null;
                }
            default:
                {
                    // Every kind other than 0 and 7 groups cursor rows by column 0. For rows
                    // (5,"a","b") and (5,"c","d"), id 5 maps to a set of two Metadata entries.
                    Map contexts = (Map) target;
                    Cursor cursor = (Cursor) o;
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        // The long id is boxed to Long for both get and put, so the map must be
                        // keyed by Long values to find existing sets.
                        Set set = (Set) contexts.get(id);
                        // The first row seen for an id creates its set; later rows with that id
                        // add to the same set.
                        if (set == null) {
                            set = new HashSet<>();
                            contexts.put(id, set);
                        }
                        set.add(new SqlEventStore.Metadata(cursor.getString(1), cursor.getString(2), null));
                    }
                    return null;
                }
        }
    }

    @Override
    public void onSuccess(Object result) {
        FirebaseMessaging firebaseMessaging = (FirebaseMessaging) target;
        TopicsSync topicsSync = (TopicsSync) result;
        // Topics are synced only when the g.b() check on the messaging instance is true; otherwise
        // the result is left untouched.
        if (firebaseMessaging.g.b()) {
            topicsSync.syncIfNeeded();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsFragment fragment = (SettingsFragment) target;
        // Returning false while the flag is set keeps a second click from opening another dialog.
        // This method sets the flag but never clears it.
        if (fragment.languageDialogShown) {
            return false;
        }
        fragment.languageDialogShown = true;
        Context context = fragment.Y();
        // A layout direction of 1 means right-to-left, so the dialog gets the RTL theme; any other
        // value gets the LTR theme.
        int i = context.getResources().getConfiguration().getLayoutDirection() == 1 ? R.style.DialogTheme_Rtl : R.style.DialogTheme_Ltr;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, i));
        builder.P.m = false;
        String[] stringArray = fragment.getResources().getStringArray(R.array.language_labels);
        // Labels and keys are read as parallel arrays. Index i of the labels shows the locale key
        // at index i of the keys.
        String[] stringArray2 = fragment.getResources().getStringArray(R.array.language_keys);
        Context ctx = builder.P.mContext;
        View inflate = LayoutInflater.from(ctx).inflate(R.layout.radio_dialog, null);
        RadioGroup radioGroup = (RadioGroup) inflate.findViewById(R.id.radio_group);
        RadioButton appCompatRadioButton = new AppCompatRadioButton(ctx, null);
        String w = fragment.getString(R.string.language_default_key);
        appCompatRadioButton.setText(fragment.getString(R.string.language_default));
        // The default button takes a resource id as its id, while the other buttons take their
        // array index. A checked id can therefore be mapped back to a key index.
        appCompatRadioButton.setId(R.string.language_default);
        radioGroup.addView(appCompatRadioButton);
        // Checked first so that it stays selected when no saved key matches any entry.
        appCompatRadioButton.toggle();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.Y());
        // With no saved override, the default key comes back. No array entry then matches unless
        // the keys array contains that same key.
        String string = sharedPreferences.getString("override_locale", w);
        for (int i2 = 0; i2 < stringArray.length; i2++) {
            String str = stringArray[i2];
            String str2 = stringArray2[i2];
            RadioButton appCompatRadioButton2 = new AppCompatRadioButton(ctx, null);
            appCompatRadioButton2.setText(str);
            // The id is the array index, so a checked id of 2 refers to the keys array at index 2.
            appCompatRadioButton2.setId(i2);
            radioGroup.addView(appCompatRadioButton2);
            // RadioGroup keeps one button checked, so toggling a matching button unchecks the
            // default button.
            if (string.equals(str2)) {
                appCompatRadioButton2.toggle();
            }
        }
        AlertController.AlertParams params = builder.P;
        params.s = inflate;
        params.n = new ResetDismissFlagListener(fragment);
        // The dialog is created before the button listener is attached so that the listener can
        // receive the dialog instance.
        AlertDialog dialog = builder.a();
        ((Button) inflate.findViewById(R.id.button))
                .setOnClickListener(new ApplyLocaleListener(fragment, radioGroup, sharedPreferences, w, stringArray2, string, dialog));
        dialog.show();
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public Object execute() {
        // Kinds 3, 4 and 5 call into the event store, uploader and metrics store. Every other kind
        // reschedules work.
        switch (kind) {
            case 3:
                return ((EventStore) target).cleanUp();
            case 4:
                ((Uploader) target).metricsStore.resetMetrics();
                return null;
            case 5:
                return ((MetricsStore) target).loadMetrics();
            default:
                {
                    WorkInitializer initializer = (WorkInitializer) target;
                    for (TransportContext context : initializer.store.loadActiveContexts()) {
                        // Each context returned by loadActiveContexts is passed to the scheduler
                        // with the value 1.
                        initializer.scheduler.schedule(context, 1);
                    }
                    return null;
                }
        }
    }
}
