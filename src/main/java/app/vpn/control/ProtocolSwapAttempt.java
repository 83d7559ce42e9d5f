package app.vpn.control;

import app.dao.RegionSummary;

import prefs.PrefKeys;

import com.selralor.eclipsevpn.coreui.ErrorDialogFactory;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import protocol.Protocols.ProtocolType;
import proxy.NetworkWatcher;

/**
 * Connection attempt limited to the protocols passed in. An empty list allows both UDP and TCP.
 */
public final class ProtocolSwapAttempt extends ConnectionAttempt {
  public final List<ProtocolType> protocolsToSwapTo;

  public ProtocolSwapAttempt(
      VirtualPrivateNetworkService service,
      int connectionState,
      Function2<? super String, ? super ProtocolType, Unit> setConnectionMessage,
      Function2<? super HashMap<String, String>, ? super RegionSummary, Unit>
          setConnectionStatus,
      Function0<Unit> granted,
      Function1<? super String, Unit> authFailed,
      Function4<
              ? super TunnelHandle,
              ? super NetworkWatcher,
              ? super Boolean,
              ? super Long,
              Unit>
          onConnected,
      ProtocolType... protocolsToSwapTo) {
    super(
        service,
        connectionState,
        setConnectionMessage,
        setConnectionStatus,
        granted,
        authFailed,
        onConnected);

    // Kept as a list for the contains() checks in getEndpoints.
    ArrayList<ProtocolType> result = new ArrayList<>();
    result.addAll(s6.g_2.k1(protocolsToSwapTo));
    this.protocolsToSwapTo = result;
  }

  /**
   * A swap attempt ignores out-of-date reports.
   */
  @Override
  public void broadcastOutOfDate(ErrorDialogFactory.DialogType dialogType) {}

  @Override
  public List<Pair<ProtocolType, Object>> getEndpoints() {
    ProtocolType tcp = ProtocolType.TCP;
    ProtocolType udp = ProtocolType.UDP;
    ArrayList result = new ArrayList();
    String[] array = new String[] {","};
    // Entries of the protocols preference are read in stored order, and that order decides which
    // endpoint is tried first.
    Iterator<String> iterator =
        ((List<String>)
                r9.m_2.T0(
                    (CharSequence) PrefKeys.getValue(this.getPreferences(), PrefKeys.connectionOrder),
                    array,
                    false,
                    0,
                    6))
            .iterator();

    while (iterator.hasNext()) {
      String it = iterator.next();
      ProtocolType pt = ProtocolType.fromString(it);
      // OBFS is always added. UDP and TCP are added only when allowed, each with the dynamic
      // endpoint ahead of the fixed one. Other types add nothing.
      switch (pt) {
        case OBFS:
          result.add(new Pair(pt, obfsEndpoint));
          break;
        case UDP:
          if (protocolsToSwapTo.contains(udp) || protocolsToSwapTo.isEmpty()) {
            result.add(new Pair(pt, dynamicUdpEndpoint));
            result.add(new Pair(pt, udpEndpoint));
          }
          break;
        case TCP:
          if (protocolsToSwapTo.contains(tcp) || protocolsToSwapTo.isEmpty()) {
            result.add(new Pair(pt, dynamicTcpEndpoint));
            result.add(new Pair(pt, tcpEndpoint));
          }
      }
    }

    // If the preference yields nothing usable, fall back to OBFS, then UDP, then TCP, with the
    // same allowed-protocol filter. The list is therefore never empty.
    if (result.isEmpty()) {
      result.add(new Pair(ProtocolType.OBFS, obfsEndpoint));
      if (protocolsToSwapTo.contains(udp) || protocolsToSwapTo.isEmpty()) {
        result.add(new Pair(udp, dynamicUdpEndpoint));
        result.add(new Pair(udp, udpEndpoint));
      }

      if (protocolsToSwapTo.contains(tcp) || protocolsToSwapTo.isEmpty()) {
        result.add(new Pair(tcp, dynamicTcpEndpoint));
        result.add(new Pair(tcp, tcpEndpoint));
      }
    }

    return result;
  }
}
