package app.async;

import androidx.preference.Preference;

import app.base.DialogAction;
import app.proxy.ProxyChain;
import app.vpn.control.ConnectionAttempt;
import app.vpn.control.TunnelSession;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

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
public final class SettingsCallbackRouter implements Preference.OnPreferenceClickListener, TunnelSession.StatusListener,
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
    public void onStatus(String str, TunnelSession.Mode eVar) {
        ConnectionAttempt attempt = (ConnectionAttempt) owner;
        TunnelSession.Mode eVar2 = (TunnelSession.Mode) argument;
        // On CONNECTED, the attempt is marked cancelled before onConnected runs, and pending work
        // is cancelled afterwards.
        if (Intrinsics.areEqual(str, "CONNECTED")) {
            attempt.cancelled = true;
            Function4<TunnelSession, ProxyChain, Boolean, Long, Unit> onConnected = attempt.onConnected;
            TunnelSession sessionOrThrow = attempt.activeConnection;
            // A CONNECTED status requires activeConnection to be set, or this throws.
            Intrinsics.checkNotNull(sessionOrThrow);
            onConnected.invoke(sessionOrThrow, attempt.proxyTunnel, attempt.usesDynamicIp, attempt.dynamicIpId);
            attempt.cancelPending();
        }
        // Runs for every status, CONNECTED included. It receives the protocol fixed at
        // construction, not the one passed in with the status.
        Function2<String, TunnelSession.Mode, Unit> stateCallback = attempt.stateCallback;
        stateCallback.invoke(str, eVar2);
    }
}
