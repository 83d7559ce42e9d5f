package app.locale;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.selralor.EclipseVPN.R;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * App version, language and TLS host checks shared by the screens, the service and the requests.
 */
public final class TlsHelper {
    public static final int DEFAULT_INT = 0;

    private TlsHelper() {
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    /** The version name, as sent in the user agent. */
    public static String version(Context context) {
        return getVersionName(context);
    }

    public static long getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /** The tag of the language the context's resources are in, the key of display-name maps. */
    public static String getLanguageTag(Context context) {
        return context.getString(R.string.current_language_tag);
    }

    /** The language tags the app offers (the keys of the language setting). */
    public static List<String> getAvailableLanguages(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.language_keys));
    }

    /**
     * Requests go to IP addresses, so the server certificate is checked against the given web
     * hostname with the platform's default verifier; without one, against the request's own host.
     */
    public static HostnameVerifier hostnameVerifier(final String hostname) {
        final HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        return (requestHost, session) ->
                platform.verify(TextUtils.isEmpty(hostname) ? requestHost : hostname, session);
    }
}
