package app.vpn.control

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The controller's two network monitors. The connecting monitor gives a (re)connecting tunnel
 * 10 s per retry, up to a minute, and then swaps it for a new endpoint. The connected monitor
 * watches the device's networks and swaps the tunnel when a new one comes up, as a TCP link
 * doesn't follow the device to another network.
 */
object NetworkStateTracker {
    var connectingMonitorJob: Job? = null
    var connectedMonitorJob: Job? = null

    fun startConnectingMonitor(service: VirtualPrivateNetworkService, attempt: Int) {
        stopConnectingMonitor()
        connectingMonitorJob = GlobalScope.launch(Dispatchers.Main) {
            delay(attempt.coerceIn(1, 6) * 10_000L)
            if (service.connectionStatus == ConnectionState.CONNECTING) ConnectionController.connect()
        }
    }

    fun startConnectedMonitor(service: VirtualPrivateNetworkService) {
        stopConnectedMonitor()
        connectedMonitorJob = GlobalScope.launch(Dispatchers.Main) {
            val manager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val known = java.util.Collections.synchronizedSet(HashSet<Network>())
            var settled = false
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The networks present at registration are reported first and only recorded.
                    if (known.add(network) && settled) launch {
                        if (service.connectionStatus == ConnectionState.CONNECTED) ConnectionController.connect()
                    }
                }

                override fun onLost(network: Network) {
                    known.remove(network)
                }
            }
            // The default request leaves VPN networks out, so this sees the networks under the tunnel.
            val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            manager.registerNetworkCallback(request, callback)
            try {
                delay(1000)
                settled = true
                awaitCancellation()
            } finally {
                manager.unregisterNetworkCallback(callback)
            }
        }
    }

    fun stopConnectingMonitor() {
        connectingMonitorJob?.cancel()
        connectingMonitorJob = null
    }

    fun stopConnectedMonitor() {
        connectedMonitorJob?.cancel()
        connectedMonitorJob = null
    }
}
