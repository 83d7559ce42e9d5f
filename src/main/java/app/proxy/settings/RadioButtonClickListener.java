/*
 * Passes a click on a destination-type radio button to the activity's onDestinationTypeChanged.
 */
package app.proxy.settings;

import android.view.View;
import android.widget.RadioButton;

import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import kotlin.jvm.internal.Intrinsics;

public final class RadioButtonClickListener implements View.OnClickListener {
    public final ProxySettingsActivity activity;

    public RadioButtonClickListener(ProxySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ProxySettingsActivity activity = this.activity;
        int defaultInt = ProxySettingsActivity.DEFAULT_INT;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // A null view is ignored. Any other view is cast to RadioButton, so attaching this
        // listener to another widget type throws ClassCastException.
        if(view != null) {
            activity.onDestinationTypeChanged((RadioButton)view);
        }

    }
}
