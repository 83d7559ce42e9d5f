/*
 * Both methods scan the same PackageManager.getInstalledApplications(0) list and split it on the
 * FLAG_SYSTEM bit, turning each kept app into an unselected AppEntry with its label and icon.
 * getSystemApps stores its PackageManager in a static field that getThirdPartyApps reads, so it
 * must be called first.
 */
package com.selralor.eclipsevpn.proxies.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import apps.AppEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The installed apps for the proxy exclusion list: system apps that can be launched, then the
 * other installed apps less this one. getSystemApps keeps its PackageManager for
 * getThirdPartyApps.
 */
public final class ProxyExclusionPageHelper {
    /**
     * Static and shared by every call, so the PackageManager passed last to getSystemApps is the
     * one getThirdPartyApps uses.
     */
    private static PackageManager packageManager;

    private final List<AppEntry> list;

    private ProxyExclusionPageHelper(List<AppEntry> list) {
        this.list = list;
    }

    public Collection<AppEntry> getList() {
        return list;
    }

    public static ProxyExclusionPageHelper getSystemApps(PackageManager pm) {
        packageManager = pm;
        List<AppEntry> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // A system app is listed only if it has a launch intent, so system components with no
            // launcher entry are skipped.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && pm.getLaunchIntentForPackage(info.packageName) != null) {
                apps.add(entry(pm, info));
            }
        }
        return new ProxyExclusionPageHelper(apps);
    }

    public static Collection<AppEntry> getThirdPartyApps(String ownPackageName) {
        PackageManager pm = packageManager;
        List<AppEntry> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // Non-system apps need no launch intent here; only this app's own package is dropped.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    && !info.packageName.equals(ownPackageName)) {
                apps.add(entry(pm, info));
            }
        }
        return apps;
    }

    private static AppEntry entry(PackageManager pm, ApplicationInfo info) {
        return new AppEntry(info.packageName, info.loadLabel(pm).toString(), info.loadIcon(pm), false);
    }
}
