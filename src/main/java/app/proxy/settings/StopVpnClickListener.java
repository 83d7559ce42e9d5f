/*
 * Handles a dialog button that stops the running VPN and then starts the proxy connection with the
 * captured values. First it sends a local broadcast with the STOP action. Then it calls
 * startProxyConnection with the four values and the activity's excluded package.
 */
package app.proxy.settings;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;

import kotlin.jvm.internal.Intrinsics;

public final class StopVpnClickListener implements DialogInterface.OnClickListener {
    public final ProxySettingsActivity activity;

    public final String proxyDest;

    public final String proxyPort;

    public final String proxyUsername;

    public final String proxyPassword;

    public StopVpnClickListener(ProxySettingsActivity activity, String proxyDest, String proxyPort, String proxyUsername, String proxyPassword) {
        this.activity = activity;
        this.proxyDest = proxyDest;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ProxySettingsActivity activity = this.activity;
        String proxyDest = this.proxyDest;
        String proxyPort = this.proxyPort;
        String proxyUsername = this.proxyUsername;
        String proxyPassword = this.proxyPassword;
        // All four captured values must be non-null; a null one throws before anything is sent.
        int defaultInt = ProxySettingsActivity.DEFAULT_INT;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(proxyDest, "$proxyDest");
        Intrinsics.checkNotNullParameter(proxyPort, "$proxyPort");
        Intrinsics.checkNotNullParameter(proxyUsername, "$proxyUsername");
        Intrinsics.checkNotNullParameter(proxyPassword, "$proxyPassword");
        // The intent names the service class, but it goes out through LocalBroadcastManager, so
        // only receivers in this process registered for the STOP action get it.
        Intent intent = new Intent(activity, VirtualPrivateNetworkService.class);
        intent.setAction("com.example.android.VirtualPrivateNetworkService.STOP");
        LocalBroadcastManager broadcastManager = activity.broadcastManager;
        // A broadcastManager that was never set throws, and no stop request is sent.
        if (broadcastManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("broadcastManager");
            throw null;
        }

        broadcastManager.sendBroadcast(intent);
        // This check runs after the broadcast, so an unset excludedProxyPackage throws after the
        // stop request has already gone out, and no connection starts.
        String excludedPackage = activity.excludedProxyPackage;
        if (excludedPackage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("excludedProxyPackage");
            throw null;
        }

        activity.startProxyConnection(proxyDest, proxyPort, proxyUsername, proxyPassword, excludedPackage);
    }
}
