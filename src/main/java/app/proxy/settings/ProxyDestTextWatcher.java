/*
 * Watches edits to the proxy destination field and shows or hides the proxy exclusion section.
 * When the text is a local host, the section is made visible, and if an excluded package is
 * already chosen, its app info is refreshed. Any other non-empty text hides the section. An empty
 * field changes nothing.
 */
package app.proxy.settings;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ProxyDestTextWatcher implements TextWatcher {
    public final ProxySettingsActivity activity;

    public ProxyDestTextWatcher(ProxySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        Intrinsics.checkNotNullParameter(s, "s");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Intrinsics.checkNotNullParameter(s, "s");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Intrinsics.checkNotNullParameter(s, "s");
        // When the text is cleared to empty, the section keeps its current visibility.
        if(s.toString().length() > 0) {
            ProxySettingsActivity activity = this.activity;
            String text = s.toString();
            int defaultInt = ProxySettingsActivity.DEFAULT_INT;
            // The value 0 passed to setVisibility is View.VISIBLE, so the app picker appears for
            // local destinations.
            if(activity.isLocalHost(text)) {
                Object section = this.activity.getProxyExclusionSection();
                Intrinsics.checkNotNullExpressionValue(section, "<get-proxyExclusionSection>(...)");
                ((ConstraintLayout)section).setVisibility(0);
                String excludedPackage = this.activity.excludedProxyPackage;
                // An excludedProxyPackage that was never set throws. An empty one only skips the
                // refresh.
                if(excludedPackage == null) {
                   Intrinsics.throwUninitializedPropertyAccessException("excludedProxyPackage");
                   throw null;
                }

                // The stored package is re-read and checked again before updateProxyAppInfo gets
                // it.
                if(excludedPackage.length() > 0) {
                    ProxySettingsActivity owner = this.activity;
                    String packageName = owner.excludedProxyPackage;
                    if(packageName == null) {
                       Intrinsics.throwUninitializedPropertyAccessException("excludedProxyPackage");
                       throw null;
                    }

                    owner.updateProxyAppInfo(packageName);
                }
            } else {
                // The value 8 is View.GONE, so the section is hidden and takes no layout space.
                Object hiddenSection = this.activity.getProxyExclusionSection();
                Intrinsics.checkNotNullExpressionValue(hiddenSection, "<get-proxyExclusionSection>(...)");
                ((ConstraintLayout)hiddenSection).setVisibility(8);
            }
        }

    }
}
