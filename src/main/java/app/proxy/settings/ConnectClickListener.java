/*
 * Handles two clicks on the proxy settings screen, chosen by mode. Mode 0 is the connect button.
 * If a connection is in progress, it cancels the job held in Closer.current and flips the
 * activity's connecting state. Otherwise it reads the destination, port, username and password
 * fields and checks them in a fixed order; the first failure picks a snackbar message. Valid input
 * goes to submitProxySettings, either directly or, for a local host on API 26+, after a warning
 * dialog. Any other mode asks the activity to pick the proxy app.
 */
package app.proxy.settings;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.ui.handlers.MultiDialogClickListener;
import app.util.DialogHelper;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import base.ShowAgainListener;

import kotlinx.coroutines.Job;

import kotlin.jvm.internal.Intrinsics;

import settings.listeners.ActionDialogClickListener;

import state.Closer;

import kotlin.text.StringsKt;

public final class ConnectClickListener implements View.OnClickListener {

    /**
     * 0 selects the connect/cancel handling; any other value selects the app picker.
     */
    public final int mode;
    public final ProxySettingsActivity activity;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ProxySettingsActivity activity = this.activity;
                int defaultInt = ProxySettingsActivity.DEFAULT_INT;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // While connecting, a second tap acts as cancel: it stops the job in
                // Closer.current, if there is one, and then toggles the state back.
                if (activity.mConnecting) {
                    Job sharedFlowHolder = Closer.current;
                    if (sharedFlowHolder != null) {
                        sharedFlowHolder.cancel(null);
                    }
                    Job sharedFlowHolder2 = Closer.current;
                    if (sharedFlowHolder2 != null) {
                        sharedFlowHolder2.cancel(null);
                    }
                    activity.toggleConnectingState();
                } else {
                    boolean error = false;
                    // Destination, username and password are trimmed, but the port is not. For
                    // example, " 8080" makes toIntOrNull return null.
                    String proxyDest = StringsKt.trim(activity.getProxyDestinationInput().getText().toString()).toString();
                    String proxyPort = activity.getProxyPortInput().getText().toString();
                    String proxyUsername = StringsKt.trim(activity.getProxyUsernameInput().getText().toString()).toString();
                    String proxyPassword = StringsKt.trim(activity.getProxyPasswordInput().getText().toString()).toString();
                    Integer port = StringsKt.toIntOrNull(proxyPort);
                    // An unparsable port stays -1 and fails the 0..65535 range check below. For
                    // example, "" or "abc" gives -1, so the port error is chosen, while "70000"
                    // parses but is out of range.
                    int portInt = -1;
                    if (port != null) {
                        portInt = port.intValue();
                    }

                    int resourceId = 0;

                    if (proxyDest.length() == 0) {
                        error = true;
                    }
                    // Only the first failing check sets resourceId, in this order: empty
                    // destination, bad port, password without username, username without password.
                    // Both credentials empty passes.
                    if (error) {
                        resourceId = R.string.proxy_dest_error;
                    } else if (!(portInt >= 0 && portInt <= 65535)) {
                        resourceId = R.string.proxy_port_error;
                    } else if (StringsKt.isBlank(proxyUsername) && proxyPassword.length() > 0) {
                        resourceId = R.string.proxy_username_missing_error;
                    } else if (proxyPassword.length() == 0 && !StringsKt.isBlank(proxyUsername)) {
                        resourceId = R.string.proxy_password_missing_error;
                    } else {
                        // A destinationType of 0 means it was never set, and the code throws
                        // instead of validating.
                        if (activity.destinationType == 0) {
                            Intrinsics.throwUninitializedPropertyAccessException("destinationType");
                            throw null;
                        }
                        // Type 2 validates the destination as a hostname and type 1 as an IP
                        // address. Other types skip format checks.
                        if (activity.destinationType == 2 && !activity.hostnameValidator.matches(proxyDest)) {
                            resourceId = R.string.proxy_hostname_format_error;
                        } else {
                            if (activity.destinationType == 0) {
                                Intrinsics.throwUninitializedPropertyAccessException("destinationType");
                                throw null;
                            }
                            if (activity.destinationType == 1 && !activity.ipAddressValidator.matches(proxyDest)) {
                                resourceId = R.string.proxy_ip_address_format_error;
                            } else if (activity.isLocalHost(proxyDest)) {
                                String excludedPackage = activity.excludedProxyPackage;
                                if (excludedPackage == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("excludedProxyPackage");
                                    throw null;
                                }
                                if (excludedPackage.length() == 0) {
                                    resourceId = R.string.proxy_requires_excluded_app;
                                } else {
                                    resourceId = 0;
                                }
                            }
                        }
                    }

                    // A non-zero resourceId means validation failed; the message is shown as a
                    // snackbar on the activity's content view, and nothing is submitted.
                    if (resourceId != 0) {
                        View contentView = activity.findViewById(android.R.id.content);
                        Intrinsics.checkNotNullExpressionValue(contentView, "this.findViewById(android.R.id.content)");
                        DialogHelper.showSnackbar(contentView, resourceId, 0);
                    } else if (Build.VERSION.SDK_INT >= 26 && activity.isLocalHost(proxyDest)) {
                        StartProxyCallback startProxyCallback = new StartProxyCallback(activity, proxyDest, proxyPort, proxyUsername, proxyPassword);
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        if (sharedPrefs.getBoolean("show_again_proxy_local", true)) {
                            AlertDialog.Builder okDialogBuilder = DialogHelper.createDialogBuilder(activity);
                            int layoutId = DialogHelper.getLayoutTextRes(activity);
                            okDialogBuilder.setPositiveButton(R.string.ok, new ActionDialogClickListener(startProxyCallback, 1));
                            ShowAgainListener sal = new ShowAgainListener(sharedPrefs, "show_again_proxy_local", startProxyCallback);
                            okDialogBuilder.setNeutralButton(layoutId, sal);
                            okDialogBuilder.setNegativeButton(R.string.cancel, new MultiDialogClickListener(null, 3));
                            DialogHelper.showDialogWithMessage(okDialogBuilder, R.string.warning, R.string.proxy_local_warning);
                        } else {
                            startProxyCallback.proceed();
                        }
                    } else {
                        activity.submitProxySettings(proxyDest, proxyPort, proxyUsername, proxyPassword);
                    }
                }
                break;
            // Any mode other than 0 passes the clicked view to getProxyApp.
            default:
                ProxySettingsActivity activity2 = this.activity;
                int defaultInt2 = ProxySettingsActivity.DEFAULT_INT;
                Intrinsics.checkNotNullParameter(activity2, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                activity2.getProxyApp(view);
                break;
        }
    }

    public ConnectClickListener(ProxySettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
