package app.vpn.control

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService
import openvpn.OpenVpnEngine
import prefs.PrefKeys
import java.lang.ref.WeakReference
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket

/**
 * One VPN tunnel: it drives the OpenVPN engine with the config text and, once the engine reports
 * CONNECTED, builds the VPN interface with the service's VpnService.Builder, leaving out the apps
 * of "splitTunnelApps" while split tunnelling is on and the proxy app of "excludedProxyPackage"
 * while the proxy is on. With the kill switch off (read when the tunnel is built), the interface is
 * let go while the engine reconnects and built again on CONNECTED; with it on, it stays up.
 * Statuses arrive on the main thread, first at the attempt's callback and after start() at the
 * given listener. After close() or stop() the tunnel reports nothing more.
 */
class TunnelSession(
    val service: VirtualPrivateNetworkService,
    val config: String,
    val attempt: WeakReference<ConnectionAttempt>,
    private var callback: ((String) -> Unit)?,
    val mode: Mode = Mode.NONE
) {
    /** The connection protocols, by the names of the protocol order preference. */
    enum class Mode {
        OBFS, UDP, TCP, NONE;

        companion object {
            @JvmStatic
            fun fromString(name: String): Mode = when (name.trim().lowercase()) {
                "obfs" -> OBFS
                "udp" -> UDP
                "tcp" -> TCP
                else -> NONE
            }
        }
    }

    fun interface StatusListener {
        fun onStatus(status: String, mode: Mode)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: StatusListener? = null
    private var closed = false
    private var lastStatus = ""
    var vpnInterface: ParcelFileDescriptor? = null
    private val killSwitch = PrefKeys.get(service.preferences, PrefKeys.KILL_SWITCH)

    private val engine = OpenVpnEngine(config, { status -> handler.post { deliver(status) } },
        object : OpenVpnEngine.Protector {
            override fun protect(socket: Socket) { service.protect(socket) }
            override fun protect(socket: DatagramSocket) { service.protect(socket) }
        })

    private fun deliver(status: String) {
        if (closed) return
        if (status == "CONNECTED" && vpnInterface == null) establish()
        if (status == "DISCONNECTED" || status == "RECONNECTING" && !killSwitch) closeInterface()
        lastStatus = status
        listener?.onStatus(status, mode) ?: callback?.invoke(status)
    }

    private fun establish() {
        val prefs = service.preferences
        val builder = service.Builder().addAddress(InetAddress.getByName("10.8.0.2"), 24)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        val excluded = HashSet<String>()
        if (PrefKeys.get(prefs, PrefKeys.SPLIT_TUNNEL)) {
            excluded.addAll(prefs.getStringSet("splitTunnelApps", emptySet()) ?: emptySet())
        }
        if (PrefKeys.get(prefs, PrefKeys.PROXY)) {
            excluded.add(prefs.getString("excludedProxyPackage", "") ?: "")
        }
        for (packageName in excluded) {
            if (packageName.isEmpty()) continue
            try {
                builder.addDisallowedApplication(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                // an app removed since it was chosen
            }
        }
        vpnInterface = builder.establish()
    }

    private fun closeInterface() {
        vpnInterface?.close()
        vpnInterface = null
    }

    fun connect() = engine.connect()

    /** Later statuses go to [listener] instead of the attempt's callback. */
    fun start(listener: StatusListener) {
        this.listener = listener
    }

    fun pause() = engine.pause()

    fun resume() = engine.resume()

    fun reconnect() = engine.reconnect()

    /** Ends the tunnel, reporting DISCONNECTED at once unless it is down already. */
    fun close() {
        if (!closed && lastStatus != "DISCONNECTED" && lastStatus != "CORE_THREAD_INACTIVE") {
            engine.stop()
            closeInterface()
            listener?.onStatus("DISCONNECTED", mode) ?: callback?.invoke("DISCONNECTED")
        }
        stop()
    }

    /** Ends the tunnel without a word: for a tunnel that is being replaced or given up. */
    fun stop() {
        closed = true
        listener = null
        callback = null
        engine.stop()
        closeInterface()
    }
}
