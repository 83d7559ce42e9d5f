/*
 * Checks that a ShowAgainListener click stores false under its preference key and runs its action
 * exactly once. The click passes a null dialog and the neutral button, so the listener must work
 * without a dialog instance.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowAgainListenerTest {
    @Test
    public void dontShowAgainStoresFalseAndRunsTheAction() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda count calls, since a captured local int cannot be
        // changed inside it.
        int[] runs = {0};
        new ShowAgainListener(prefs, "show_again_split_tunnel", () -> runs[0]++)
                .onClick(null, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("show_again_split_tunnel", true));
        assertEquals(1, runs[0]);
    }
}
