/*
 * Holds destination, port, username and password values that have already been checked, and
 * submits them to the activity later. The later submit happens either directly through proceed or
 * through perform, when a dialog button wired with this callback is clicked.
 */
package app.proxy.settings;

import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import app.base.DialogAction;

import kotlin.jvm.internal.Intrinsics;

public final class StartProxyCallback implements DialogAction {
    public final ProxySettingsActivity activity;

    public final String proxyDest;

    public final String proxyPort;

    public final String proxyUsername;

    public final String proxyPassword;

    /**
     * The values are captured when the warning dialog is built, so edits made while the dialog is
     * open do not change what gets submitted.
     */
    public StartProxyCallback(ProxySettingsActivity activity, String proxyDest, String proxyPort, String proxyUsername, String proxyPassword) {
        this.activity = activity;
        this.proxyDest = proxyDest;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Each captured value is checked for null before submitProxySettings receives the four values
     * in field order; a null value throws.
     */
    public final void proceed() {
        ProxySettingsActivity activity = this.activity;
        String proxyDest = this.proxyDest;
        String proxyPort = this.proxyPort;
        String proxyUsername = this.proxyUsername;
        String proxyPassword = this.proxyPassword;
        int defaultInt = ProxySettingsActivity.DEFAULT_INT;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(proxyDest, "$proxyDest");
        Intrinsics.checkNotNullParameter(proxyPort, "$proxyPort");
        Intrinsics.checkNotNullParameter(proxyUsername, "$proxyUsername");
        Intrinsics.checkNotNullParameter(proxyPassword, "$proxyPassword");
        activity.submitProxySettings(proxyDest, proxyPort, proxyUsername, proxyPassword);
    }

    /** The dialog buttons' entry (DialogAction). */
    @Override
    public final void perform() {
        proceed();
    }
}
