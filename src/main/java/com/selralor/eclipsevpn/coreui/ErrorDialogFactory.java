package com.selralor.eclipsevpn.coreui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.text.HtmlCompat;
import androidx.preference.PreferenceManager;

import com.selralor.EclipseVPN.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Tells the state of the app's version from the update details that UpdateRetriever stores, and
 * builds the dialog that shows it.
 */
public class ErrorDialogFactory {

    public static final int DEFAULT_INT = 0;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * alertType, and the ordinal that the update notice reads: 1 an update without a deadline,
     * 2 a required update, 3 an update with a deadline.
     */
    public enum DialogType {
        NONE(0), OPTIONAL(1), EXPIRED(2), WILL_EXPIRE(3), UP_TO_DATE(0);

        public final int alertType;

        DialogType(int alertType) {
            this.alertType = alertType;
        }
    }

    /** Same as getDialogType. */
    public DialogType create(Context context, boolean reportUpToDate) {
        return getDialogType(context, reportUpToDate);
    }

    /**
     * EXPIRED below the last unexpired version code, or below the rolling minimum after its
     * adoption deadline day ("MM/dd/yyyy"); WILL_EXPIRE below the rolling minimum until then (or
     * when the deadline can't be read); OPTIONAL below the latest version code. Otherwise UP_TO_DATE, or NONE when
     * reportUpToDate is false.
     */
    public DialogType getDialogType(Context context, boolean reportUpToDate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long versionCode = versionCode(context);
        if (versionCode < number(prefs, "lastUnexpiredVersionCode")) {
            return DialogType.EXPIRED;
        }
        if (versionCode < number(prefs, "rollingMinVersionCode")) {
            Date deadline = deadline(prefs);
            // The deadline day is the last one the version works.
            if (deadline != null && System.currentTimeMillis() >= deadline.getTime() + DAY_MS) {
                return DialogType.EXPIRED;
            }
            return DialogType.WILL_EXPIRE;
        }
        if (versionCode < number(prefs, "latestVersionCode")) {
            return DialogType.OPTIONAL;
        }
        return reportUpToDate ? DialogType.UP_TO_DATE : DialogType.NONE;
    }

    /** Shows the dialog of the version state; null for NONE. An expired version's can't be cancelled. */
    public AlertDialog show(Context context, boolean reportUpToDate) {
        DialogType type = getDialogType(context, reportUpToDate);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String url = prefs.getString("url", "");
        String latest = prefs.getString("latestVersion", "");
        int title;
        String message;
        switch (type) {
            case UP_TO_DATE:
                title = R.string.update_dialog_up_to_date_title;
                message = context.getString(R.string.update_dialog_up_to_date_message);
                break;
            case OPTIONAL:
                title = R.string.update_dialog_optional_title;
                message = context.getString(R.string.update_dialog_optional_message, latest, url);
                break;
            case WILL_EXPIRE:
                title = R.string.update_dialog_will_expire_title;
                message = context.getString(R.string.update_dialog_will_expire_message,
                        prefs.getString("adoptionDeadline", ""), url);
                break;
            case EXPIRED:
                title = R.string.update_dialog_expired_title;
                message = context.getString(R.string.update_dialog_expired_message, url);
                break;
            default:
                return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(type != DialogType.EXPIRED)
                .create();
        dialog.show();
        return dialog;
    }

    private static long versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static long number(SharedPreferences prefs, String key) {
        Map<String, ?> all = prefs.getAll();
        Object value = all.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static Date deadline(SharedPreferences prefs) {
        try {
            return new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(prefs.getString("adoptionDeadline", ""));
        } catch (ParseException e) {
            return null;
        }
    }
}
