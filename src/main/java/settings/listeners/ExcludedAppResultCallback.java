package settings.listeners;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

/**
 * The app picked for proxy exclusion (the used branch of MultiTaskHandler kind 2, which stays out of
 * the build with its library branches): RESULT_OK with the "packageName" extra sets
 * excludedProxyPackage and excludedProxyAppName (its label, "" when the package is unknown).
 */
public final class ExcludedAppResultCallback implements ActivityResultCallback<ActivityResult> {
    public final ProxySettingsActivity activity;

    public ExcludedAppResultCallback(ProxySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return;
        }
        String packageName = data.getStringExtra("packageName");
        if (packageName == null) {
            return;
        }
        activity.excludedProxyPackage = packageName;
        String appName = "";
        try {
            appName = activity.getPackageManager().getApplicationLabel(activity.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        activity.excludedProxyAppName = appName;
    }
}
