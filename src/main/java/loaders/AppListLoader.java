package loaders;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;

import apps.AppEntry;

import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads SplitTunnelActivity's app list (kind 5, the one kind there is): the installed apps that can
 * be launched, and every app that is not a system app, less this app and the package given (the
 * proxy's excluded app, which is left outside the VPN anyway). Fills the activity's apps, then on
 * the UI thread marks the entries in selectedApps, shows them and enables the menu.
 */
public final class AppListLoader implements Runnable {
    public final SplitTunnelActivity activity;
    public final String excludedPackage;
    public final int kind;

    public AppListLoader(SplitTunnelActivity activity, String excludedPackage, int kind) {
        this.activity = activity;
        this.excludedPackage = excludedPackage;
        this.kind = kind;
    }

    @Override
    public void run() {
        final PackageManager packageManager = activity.packageManager;
        final List<AppEntry> loaded = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            final String packageName = info.packageName;
            if (packageName.equals(activity.packageName) || packageName.equals(excludedPackage)) {
                continue;
            }
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && packageManager.getLaunchIntentForPackage(packageName) == null) {
                continue;
            }
            loaded.add(new AppEntry(packageName, info.loadLabel(packageManager).toString(),
                    info.loadIcon(packageManager), false));
        }
        synchronized (activity.apps) {
            activity.apps.clear();
            activity.apps.addAll(loaded);
        }
        activity.runOnUiThread(() -> {
            // selectedApps is changed on the UI thread only, so it is read here.
            for (AppEntry appEntry : loaded) {
                appEntry.selected = activity.selectedApps.contains(appEntry.packageName);
            }
            activity.adapter.updateItems(activity.apps, null);
            activity.loadingBar.setVisibility(View.GONE);
            activity.recyclerView.setVisibility(View.VISIBLE);
            activity.setMenuItemsEnabled(true);
        });
    }
}
