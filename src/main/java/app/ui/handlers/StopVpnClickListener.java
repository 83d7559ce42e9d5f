/*
 * Dialog click listener with two actions picked by type. Type 0 opens the URL stored under the url
 * preference with an ACTION_VIEW intent. Any other value stops the VPN service by broadcast and
 * saves the split-tunnel selection. The meaning of target and extra changes with the type:
 * preferences and a context for 0, the activity and a Set for the rest.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;
import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

import java.util.Objects;
import java.util.Set;

public final class StopVpnClickListener implements DialogInterface.OnClickListener {
    public final int type;

    public final Object target;

    public final Object extra;

    public StopVpnClickListener(Object object, Object object1, int i) {
        this.type = i;
        this.target = object;
        this.extra = object1;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            // The default label comes first, so every type except 0 returns here, and type 0
            // breaks out to the code after the switch.
            default:
                SplitTunnelActivity splitTunnelActivity = (SplitTunnelActivity)this.target;
                Set set = (Set)this.extra;
                int j = SplitTunnelActivity.DEFAULT_INT;
                Objects.requireNonNull(splitTunnelActivity);
                Intent intent = new Intent(splitTunnelActivity, VirtualPrivateNetworkService.class);
                // The service stop goes out through the activity's broadcastManager with this
                // action string.
                intent.setAction("com.example.android.VirtualPrivateNetworkService.STOP");
                splitTunnelActivity.broadcastManager.sendBroadcast(intent);
                // The stop is sent before saving, so the new set is stored and the activity
                // finishes after the service was told to stop.
                splitTunnelActivity.saveAndFinish(set);
                return;
            case 0:
                break;
        }

        SharedPreferences sharedPreferences = (SharedPreferences)this.target;

        Context context = (Context)this.extra;

        sharedPreferences.getString("url", "invalid");

        // The system chooses which app handles the parsed URL. "invalid" is the value parsed when
        // no url is saved.
        context.startActivity(new Intent(
                "android.intent.action.VIEW", Uri.parse(sharedPreferences.getString("url", "invalid"))));
    }
}
