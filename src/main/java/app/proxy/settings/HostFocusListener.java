/*
 * Checks the proxy destination field each time it loses focus, and sets or clears an inline error
 * on it. The check follows the activity's destinationType: 2 is validated with hostnameValidator,
 * 1 with ipAddressValidator, and any other value has no format check. The trimmed text is what
 * gets validated.
 */
package app.proxy.settings;

import android.view.View;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HostFocusListener implements View.OnFocusChangeListener {
    public final ProxySettingsActivity activity;

    public HostFocusListener(ProxySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ProxySettingsActivity activity = this.activity;
        int defaultInt = ProxySettingsActivity.DEFAULT_INT;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(view, "<anonymous parameter 0>");
        // Gaining focus does nothing, so the error stays as it is while the user edits.
        if(!hasFocus) {
            String destination = StringsKt.trim(activity.getProxyDestinationInput().getText().toString()).toString();
            // 0 means destinationType was never set; the code throws before checking anything.
            if(activity.destinationType == 0) {
               Intrinsics.throwUninitializedPropertyAccessException("destinationType");
               throw null;
            }

            // Hostname mode sets the hostname format error when the trimmed text does not match.
            if(activity.destinationType == 2 && !activity.hostnameValidator.matches(destination)) {
                activity.getProxyDestinationInput().setError((CharSequence)activity.getResources().getString(R.string.proxy_hostname_format_error));
            } else {
               if(activity.destinationType == 0) {
                  Intrinsics.throwUninitializedPropertyAccessException("destinationType");
                  throw null;
               }

               // IP mode sets the IP format error on a mismatch. A valid value, or any other type,
               // clears the error.
               if(activity.destinationType == 1 && !activity.ipAddressValidator.matches(destination)) {
                   activity.getProxyDestinationInput().setError((CharSequence)activity.getResources().getString(R.string.proxy_ip_address_format_error));
               } else {
                   activity.getProxyDestinationInput().setError((CharSequence)null);
               }
            }
        }

    }
}
