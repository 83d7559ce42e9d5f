/*
 * Checks how ErrorDialogFactory turns stored update preferences, compared with the installed
 * versionCode of 1, into a DialogType, and that the dialog shown for an expired version stays up.
 * Each step commits more preferences on top of the last, so the order of assertions matters:
 * latestVersionCode, then rollingMinVersionCode with an adoptionDeadline, then
 * lastUnexpiredVersionCode. Deadlines are days relative to now, in MM/dd/yyyy, made by day().
 */
package com.selralor.eclipsevpn.coreui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import android.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;

import com.selralor.eclipsevpn.coreui.ErrorDialogFactory.DialogType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The manifest's versionCode is 1. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogFactoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private final ErrorDialogFactory factory = new ErrorDialogFactory();

    /**
     * Today shifted by offsetDays, e.g. day(3) is three days ahead and day(-2) two days back.
     * offsetDays is a long, so the product stays in long and day(300) (25,920,000,000 ms) does not
     * overflow. Locale.US keeps the digits ASCII whatever the default locale.
     */
    private static String day(long offsetDays) {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US)
                .format(new Date(System.currentTimeMillis() + offsetDays * 24 * 3600 * 1000L));
    }

    @Test
    public void typeOfEachUpdateState() {
        // With no preferences stored, getDialogType(false) reports NONE while create(true) reports
        // UP_TO_DATE.
        assertEquals(DialogType.NONE, factory.getDialogType(ctx, false));
        assertEquals(DialogType.UP_TO_DATE, factory.create(ctx, true));

        // A newer latest code (2 > 1) with no minimum set only offers the update: OPTIONAL.
        prefs.edit().putInt("latestVersionCode", 2).commit();
        assertEquals(DialogType.OPTIONAL, factory.getDialogType(ctx, false));

        // Minimum 2 now exceeds the installed 1, yet a deadline three days out gives WILL_EXPIRE
        // rather than EXPIRED.
        prefs.edit().putInt("rollingMinVersionCode", 2).putString("adoptionDeadline", day(3)).commit();
        assertEquals(DialogType.WILL_EXPIRE, factory.getDialogType(ctx, false));
        // The deadline day itself still works; the day after, the version has expired.
        prefs.edit().putString("adoptionDeadline", day(0)).commit();
        assertEquals(DialogType.WILL_EXPIRE, factory.getDialogType(ctx, true));
        prefs.edit().putString("adoptionDeadline", day(-2)).commit();
        assertEquals(DialogType.EXPIRED, factory.getDialogType(ctx, false));
        // With the deadline cleared to an empty string, the result goes back to WILL_EXPIRE, not
        // EXPIRED.
        prefs.edit().putString("adoptionDeadline", "").commit();
        assertEquals(DialogType.WILL_EXPIRE, factory.getDialogType(ctx, false));

        // Below the last unexpired code nothing passes it, not even a deadline far off.
        prefs.edit().putInt("lastUnexpiredVersionCode", 2).putString("adoptionDeadline", day(300)).commit();
        assertEquals(DialogType.EXPIRED, factory.getDialogType(ctx, true));
        assertEquals(2, DialogType.EXPIRED.alertType);
    }

    @Test
    public void dialogTellsTheStateAndAnExpiredOneCannotBeDismissed() {
        // The androidx AlertDialog needs an AppCompat theme, hence the application context wrapped
        // in AppTheme.
        Context activity = new ContextThemeWrapper(ctx, com.selralor.EclipseVPN.R.style.AppTheme);
        // With no update preferences, show() returns null and nothing is shown.
        assertNull(factory.show(activity, false));

        // Expired again, since 5 > 1, now with an updateUrl stored.
        prefs.edit().putInt("lastUnexpiredVersionCode", 5).putString("updateUrl", "http://127.0.0.1/app").commit();
        AlertDialog dialog = factory.show(activity, false);
        assertTrue(dialog.isShowing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // The dialog is still showing after a back press, so back cannot cancel the expired
        // dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }
}
