/*
 * Checks the proxy port field each time it loses focus. It sets the port error message unless the
 * text is a digit-only number from 0 to 65535, and clears the error when it is.
 */
package app.proxy.settings;

import android.text.TextUtils;
import android.view.View;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PortFocusListener implements View.OnFocusChangeListener {
    public final ProxySettingsActivity activity;

    public PortFocusListener(ProxySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ProxySettingsActivity activity = this.activity;
        int defaultInt = ProxySettingsActivity.DEFAULT_INT;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(view, "<anonymous parameter 0>");
        // Only losing focus triggers the check.
        if(!hasFocus) {
            String port = activity.getProxyPortInput().getText().toString();
            // Blank text, or text with any non-digit such as "-1" or "80a", goes straight to the
            // error branch.
            if(!StringsKt.isBlank((CharSequence)port) && TextUtils.isDigitsOnly((CharSequence)port)) {
                // The length test comes first, so parseInt never sees long digit strings that
                // would overflow an int. For example, "99999999999" fails on length, "65536" fails
                // on range, and "8080" clears the error.
                if(port.length() <= 5 && Integer.parseInt(port) <= 65535 && Integer.parseInt(port) >= 0) {
                    activity.getProxyPortInput().setError((CharSequence)null);
                } else {
                    activity.getProxyPortInput().setError((CharSequence)activity.getResources().getString(R.string.proxy_port_error));
                }
            } else {
                activity.getProxyPortInput().setError((CharSequence)activity.getResources().getString(R.string.proxy_port_error));
            }
        }

    }
}
