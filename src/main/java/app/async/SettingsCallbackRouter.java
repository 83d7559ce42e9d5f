/*
 * Pairs an owner with an argument and adapts them to several callback interfaces. Each interface
 * method casts the two objects to its own types. A settings click opens the activity for an item,
 * a split-tunnel callback saves a set of apps, and VPN status reaches a connection attempt. A
 * critical section records dropped-event counts, and a task continuation clears a pending token
 * request. A mismatched pair fails with ClassCastException only when that callback runs.
 */
package app.async;

import androidx.preference.Preference;

import app.dialog.DialogCallback;
import app.functions.BinaryFunction;
import app.functions.QuaternaryFunction;
import app.lang.Unit;
import app.messaging.TokenRequests;
import app.scheduling.Uploader;
import app.sync.SynchronizationGuard;
import app.tasks.Continuation;
import app.tasks.Task;
import app.transport.metrics.LogEventDropped;
import app.util.Checks;
import app.vpn.client.VpnClient;
import app.vpn.control.ConnectionAttempt;
import app.vpn.control.TunnelSession;

import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.selralor.eclipsevpn.splittunnel.SplitTunnelActivity;

import proxy.NetworkWatcher;

import settings.listeners.SettingsItem;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SettingsCallbackRouter implements Preference.OnPreferenceClickListener, VpnClient.StatusListener,
        DialogCallback, SynchronizationGuard.CriticalSection, Continuation {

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
        // Returning true marks the click as consumed.
        fragment.launchActivity(item);
        return true;
    }

    @Override
    public void onSplitTunnelReady() {
        ((SplitTunnelActivity) owner).saveWithWarning((Set<String>) argument);
    }

    @Override
    public void onStatus(String str, VpnClient.Protocol eVar) {
        ConnectionAttempt attempt = (ConnectionAttempt) owner;
        // The protocol given to the constructor is what gets forwarded. The protocol passed to
        // onStatus is ignored.
        VpnClient.Protocol eVar2 = (VpnClient.Protocol) argument;
        if (Checks.areEqual(str, "CONNECTED")) {
            // The attempt is marked cancelled before onConnected runs, and pending work is
            // cancelled after it. checkNotNull throws if there is no active connection.
            attempt.cancelled = true;
            QuaternaryFunction<TunnelSession, NetworkWatcher, Boolean, Long, Unit> onConnected = attempt.onConnected;
            TunnelSession sessionOrThrow = attempt.activeConnection;
            Checks.checkNotNull(sessionOrThrow);
            onConnected.invoke(sessionOrThrow, attempt.proxyTunnel, attempt.usesDynamicIp, attempt.dynamicIpId);
            attempt.cancelPending();
        }
        BinaryFunction<String, VpnClient.Protocol, Unit> stateCallback = attempt.stateCallback;
        // Runs for every status, including CONNECTED, and only after the connected handling above.
        stateCallback.invoke(str, eVar2);
    }

    @Override
    public Object execute() {
        Uploader uploader = (Uploader) owner;
        Map counts = (Map) argument;
        Objects.requireNonNull(uploader);
        // Each key is a source name and each value an Integer count, so an entry of "x" with 3
        // records 3 dropped events for "x". A non-Integer value throws ClassCastException.
        for (Map.Entry entry : (Set<Map.Entry>) counts.entrySet()) {
            uploader.metricsStore.recordDroppedEvent(((Integer) entry.getValue()).intValue(),
                    LogEventDropped.Reason.INVALID_PAYLOD, (String) entry.getKey());
        }
        return null;
    }

    @Override
    public Object then(Task task) {
        TokenRequests requests = (TokenRequests) owner;
        String str = (String) argument;
        // Removal runs while holding the lock on the requests object, so it is serialized with
        // other code that synchronizes on that object.
        synchronized (requests) {
            requests.pending.remove(str);
        }
        // Returns the same task, so the next step in the chain sees the original outcome.
        return task;
    }
}
