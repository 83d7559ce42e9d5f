package app.async;

import androidx.preference.Preference;

import app.base.DialogAction;
import app.vpn.client.VpnClient;
import app.vpn.control.ConnectionAttempt;
import app.vpn.control.TunnelSession;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

import proxy.NetworkWatcher;

import settings.listeners.SettingsItem;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

/**
 * The types of owner and argument depend on which callback is invoked, and each method casts them
 * to fit.
 */
public final class SettingsCallbackRouter implements Preference.OnPreferenceClickListener, VpnClient.StatusListener,
        DialogAction {

    public final Object owner;
    public final Object argument;

    public SettingsCallbackRouter(Object owner, Object argument) {
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsFragment fragment = (SettingsFragment) owner;
        SettingsItem item = (SettingsItem) argument;
        fragment.launchActivity(item);
        return true;
    }

    @Override
    public void perform() {
        ((SplitTunnelActivity) owner).saveWithWarning((Set<String>) argument);
    }

    @Override
    public void onStatus(String str, VpnClient.Protocol eVar) {
        ConnectionAttempt attempt = (ConnectionAttempt) owner;
        VpnClient.Protocol eVar2 = (VpnClient.Protocol) argument;
        // On CONNECTED, the attempt is marked cancelled before onConnected runs, and pending work
        // is cancelled afterwards.
        if (Intrinsics.areEqual(str, "CONNECTED")) {
            attempt.setCancelled(true);
            Function4<TunnelSession, NetworkWatcher, Boolean, Long, Unit> onConnected = attempt.getOnConnected();
            TunnelSession sessionOrThrow = attempt.getActiveConnection();
            // A CONNECTED status requires activeConnection to be set, or this throws.
            Intrinsics.checkNotNull(sessionOrThrow);
            onConnected.invoke(sessionOrThrow, attempt.getProxyTunnel(), attempt.getUsesDynamicIp(), attempt.getDynamicIpId());
            attempt.cancelPending();
        }
        // Runs for every status, CONNECTED included. It receives the protocol fixed at
        // construction, not the one passed in with the status.
        Function2<String, VpnClient.Protocol, Unit> stateCallback = attempt.getStateCallback();
        stateCallback.invoke(str, eVar2);
    }
}
