/*
 * Runs one VPN connection attempt for a single region, from checking the app version to handing
 * over a connected tunnel. connectIfNeeded checks for a pending update prompt and the expiry
 * dialog, then launches attemptToConnect as dialogJob. attemptToConnect checks that the region is
 * active, loads the cached endpoints and key group, downloads any that are missing, then works
 * through the ordered (mode, endpoint) pairs. For each pair it may start a proxy chain, builds the
 * config text, starts a TunnelSession and suspends on connectLock for up to 10.5 seconds.
 * onStatus, cancelPending and reportFatalError release that wait; the cancelled, proxyTunnel and
 * activeConnection fields carry state between the loop and those callbacks.
 */
package app.vpn.control

import android.content.Intent
import android.content.SharedPreferences
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dao.CacheEntry
import app.dao.DynamicIp
import app.dao.KeyGroup
import app.dao.RegionDatabaseManager
import app.dao.RegionSummary
import app.lifecycle.PromptState
import prefs.PrefKeys
import app.jalteno.JalteNoSession
import app.ovpn.download.UpdateRetriever
import app.ovpn.download.downloadOVPNFiles
import proxy.ProxyBuilder
import app.proxy.ProxyChain
import app.errors.ProxyException
import app.proxy.user.ProxyStore
import app.util.getCountryCode
import app.vpn.control.TunnelSession.Mode
import com.selralor.eclipsevpn.coreui.ErrorDialogFactory
import com.selralor.eclipsevpn.coreui.ErrorDialogFactory.DialogType
import com.selralor.eclipsevpn.downloads.OVPNInfo
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout

/**
 * The callbacks are called from the attempt's coroutine or from tunnel status reports. onConnected
 * receives the session, the proxy chain or null, whether the endpoint was dynamic, and
 * dynamicIpId.
 */
open class ConnectionAttempt(
    val service: VirtualPrivateNetworkService,
    val regionId: Int,
    val stateCallback: (String, Mode) -> Unit,
    val serverListCallback: (HashMap<String, String>, RegionSummary) -> Unit,
    val onReset: () -> Unit,
    val onFatalError: (String) -> Unit,
    val onConnected: (TunnelSession?, ProxyChain?, Boolean, Long) -> Unit
) {
    val database: RegionDatabaseManager = RegionDatabaseManager.getInstance(service.applicationContext)

    /**
     * This is the key group looked up by the saved certificate id. While it is null, loadEndpoints
     * asks for AUTH and ID, and buildConfig returns an empty string.
     */
    var config: KeyGroup? = null
    var dynamicIpId = 0L
    var usesDynamicIp = false
    /**
     * Only onStatus sets this, on CONNECTED. The loop checks it after each wait so it can stop
     * without tearing down the working proxy.
     */
    var cancelled = false
    var activeConnection: TunnelSession? = null
    /**
     * Before each wait this is replaced with a mutex that starts out locked, so a later unlock
     * from another path is what lets the suspended lock() call go on.
     */
    var connectLock = Mutex(false)
    /**
     * This holds the coroutine running attemptToConnect. connectIfNeeded ignores calls while it is
     * active, and reportFatalError cancels it.
     */
    var dialogJob: Job? = null
    @JvmField var obfsEndpoint: CacheEntry? = null
    @JvmField var udpEndpoint: CacheEntry? = null
    @JvmField var dynamicUdpEndpoint: DynamicIp? = null
    /**
     * A proxy chain that is still open is kept across loop iterations and reused instead of being
     * rebuilt.
     */
    var proxyTunnel: ProxyChain? = null
    @JvmField var tcpEndpoint: CacheEntry? = null
    @JvmField var dynamicTcpEndpoint: DynamicIp? = null

    /**
     * Only the three cached endpoints and the key group decide the result; dynamic endpoints are
     * loaded but never reported. For example, OBFS and UDP cached with TCP and the key group
     * absent gives [TCP, AUTH, ID].
     */
    fun loadEndpoints(): MutableList<OVPNInfo.Field> {
        this.obfsEndpoint = database.getConfigServer(this.regionId, "obfs")
        this.udpEndpoint = database.getConfigServer(this.regionId, "udp")
        this.tcpEndpoint = database.getConfigServer(this.regionId, "tcp")
        // pool 1 serves the UDP endpoints, pool 2 the TCP ones
        this.dynamicUdpEndpoint = database.getDynamicIp(
            this.regionId,
            1,
            this.service
        )
        this.dynamicTcpEndpoint = database.getDynamicIp(
            this.regionId,
            2,
            this.service
        )
        // The saved certificate preference is the client id used to find the key group.
        val configId: String = PrefKeys.get(this.getPreferences(), PrefKeys.savedCertificate)
        this.config = database.keyGroupDao.getByClientId(configId)
        val out = mutableListOf<OVPNInfo.Field>()
        if (obfsEndpoint == null) {
            out.add(OVPNInfo.Field.OBFS)
        }
        if (tcpEndpoint == null) {
            out.add(OVPNInfo.Field.TCP)
        }
        if (udpEndpoint == null) {
            out.add(OVPNInfo.Field.UDP)
        }
        if (config == null) {
            out.add(OVPNInfo.Field.AUTH)
            out.add(OVPNInfo.Field.ID)
        }
        return out
    }

    fun getPreferences(): SharedPreferences {
        return service.preferences
    }

    suspend fun attemptToConnect() {
        val country = getCountryCode(service)
        val region = database.regionDisplayNameDao.getRegionSummary(regionId, country)
        val serverNames = database.regionDisplayNameDao.getDisplayNames(regionId)
        // The map is keyed by language, so a later name with the same language replaces an earlier
        // one.
        val servers = HashMap<String, String>()
        for (entry in serverNames) {
            servers[entry.language] = entry.displayName
        }
        // This runs before serverListCallback, so an unknown or inactive region reports an error
        // without the caller ever getting a server list.
        if (region == null || !region.active) {
            reportFatalError("FATAL_ERROR_REGION_NOT_AVAILABLE")
            return
        }
        serverListCallback(servers, region)

        val missing = loadEndpoints()
        if (!missing.isEmpty()) {
            // Statuses are checked in order: 587 and 999 map to their own errors before the
            // general rule, so only other values above 400 give PROFILE_NOT_FOUND, and 400 or
            // below carries on.
            val status = downloadOVPNFiles(service.applicationContext, regionId, missing)
            if (status == 587) {
                reportFatalError("FATAL_ERROR_INCORRECT_COUNTRY")
                return
            }
            if (status == 999) {
                reportFatalError("FATAL_ERROR_PROXY_FAILED")
                return
            }
            if (status > 400) {
                reportFatalError("PROFILE_NOT_FOUND")
                return
            }
            // This reloads the fields the loop reads. The attempt stops here only when exactly
            // three fields are still missing, or the key group is: no config can be built without it.
            if (loadEndpoints().size == 3 || config == null) {
                reportFatalError("PROFILE_NOT_FOUND")
                return
            }
        }

        // When proxying is on, every UDP pair is skipped and every other pair goes through a proxy
        // chain.
        val useProxy: Boolean = PrefKeys.get(getPreferences(), PrefKeys.PROXY)
        val routeOverride: String = PrefKeys.get(getPreferences(), PrefKeys.ROUTE_OVERRIDE)
        // This stays at the default unless a proxy fails to start while proxying is enabled, and
        // it is the error reported once the loop runs out of pairs.
        var error = "FATAL_ERROR_DEFAULT"

        for ((mode, endpoint) in getEndpoints()) {
            val previousProxy = proxyTunnel
            if (mode == Mode.OBFS || useProxy) {
                if (mode == Mode.UDP) {
                    continue
                }
                // A new chain is built only when none exists or the earlier one has closed.
                if (previousProxy == null || previousProxy.closed) {
                    // A null endpoint, meaning that variant was never loaded, falls into the else
                    // branch and the pair is skipped.
                    val host: String = when (endpoint) {
                        is DynamicIp -> endpoint.ipAddress
                        is CacheEntry -> endpoint.destination
                        else -> continue
                    }
                    val port: Int = when (endpoint) {
                        is DynamicIp -> endpoint.port
                        is CacheEntry -> endpoint.port
                        else -> continue
                    }
                    val started = if (mode == Mode.OBFS) {
                        val userProxy = ProxyStore().load(service.applicationContext)
                        val jalteNo = JalteNoSession(InetSocketAddress(host, port))
                        try {
                            val builder = ProxyBuilder()
                            if (useProxy && userProxy != null) {
                                builder.hops.add(userProxy)
                            }
                            builder.hops.add(jalteNo)
                            builder.target = InetSocketAddress("127.0.0.1", 1111)
                            builder.enabled = true
                            proxyTunnel = builder.build(service.applicationContext)
                        } catch (e: ProxyException) {
                            // a failed build leaves the previous proxy in place
                        }
                        proxyTunnel != null
                    } else {
                        val userProxy = ProxyStore().load(service.applicationContext)
                        if (userProxy == null) {
                            false
                        } else {
                            try {
                                val builder = ProxyBuilder()
                                builder.hops.add(userProxy)
                                builder.target = InetSocketAddress(host, port)
                                builder.enabled = true
                                proxyTunnel = builder.build(service.applicationContext)
                            } catch (e: ProxyException) {
                                // a failed build leaves the previous proxy in place
                            }
                            proxyTunnel != null
                        }
                    }
                    // The earlier proxy is stopped and the pair skipped; the error changes only
                    // when proxying was requested by the user.
                    if (!started) {
                        previousProxy?.stop(service.applicationContext)
                        if (useProxy) {
                            error = "FATAL_ERROR_PROXY_FAILED"
                        }
                        continue
                    }
                }
            }

            val currentProxy = proxyTunnel
            // Because && binds tighter than ||, a null proxy chain always gives a direct config,
            // even for OBFS. Otherwise the tunnel dials the chain's local port on 127.0.0.1.
            val ovpnConfig: String = if (!useProxy && mode != Mode.OBFS || currentProxy == null) {
                when (endpoint) {
                    is DynamicIp -> buildConfig(mode, endpoint.ipAddress, endpoint.port, "")
                    is CacheEntry -> buildConfig(mode, endpoint.destination, endpoint.port, "")
                    else -> continue
                }
            } else if (routeOverride.length == 0) {
                // the proxy server itself is routed past the tunnel
                buildConfig(
                    mode,
                    "127.0.0.1",
                    currentProxy.localAddress.port,
                    "route " + currentProxy.remoteAddress.address.hostAddress + " 255.255.255.255 net_gateway\n"
                )
            } else {
                buildConfig(mode, "127.0.0.1", currentProxy.localAddress.port, "")
            }

            // dynamicIpId (the dynamic address's expiry, in epoch seconds) changes only for dynamic
            // endpoints, so after a cached endpoint it keeps the earlier value.
            usesDynamicIp = endpoint is DynamicIp
            if (usesDynamicIp) {
                dynamicIpId = (endpoint as DynamicIp).expirationDate
            }
            // The previous session is stopped before the new one is made, so at most one
            // TunnelSession from this attempt is running.
            onReset()
            activeConnection?.stop()
            activeConnection = TunnelSession(
                service,
                ovpnConfig,
                WeakReference(this),
                { state: String -> onStatus(state, mode) },
                mode
            )
            // join waits until connect() has returned on the main thread, not until the tunnel is
            // up; the mutex wait below covers that.
            coroutineScope {
                launch(Dispatchers.Main) {
                    activeConnection?.connect()
                }.join()
            }

            // wait until the lock is released or the attempt times out
            connectLock = Mutex(true)
            // If the 10,500 ms timeout expires, cancelPending releases the lock. The lock taken on
            // success stays held, but the next iteration replaces the mutex.
            try {
                withTimeout(10500L) {
                    connectLock.lock()
                }
            } catch (e: TimeoutCancellationException) {
                cancelPending()
            }

            // After CONNECTED the session and proxy stay running, because onConnected has already
            // handed them to the caller.
            if (cancelled) {
                return
            }
            // On a failed pair the proxy is stopped and cleared so the next pair builds a fresh
            // one; the session itself is stopped at the start of the next iteration.
            val usedProxy = proxyTunnel
            if (usedProxy != null) {
                usedProxy.stop(service.applicationContext)
                proxyTunnel = null
            }
        }
        reportFatalError(error)
    }

    /**
     * A pending prompt means an update is fetched first, and its callback continues to the expiry
     * check whatever status it is given.
     */
    open fun connectIfNeeded() {
        if (this.dialogJob?.isActive == true) {
            return
        }

        val preferences = this.getPreferences()

        if (PromptState.hasPendingPrompt(preferences)) {
            UpdateRetriever.instance.retrieveUpdate(
                service,
                { _: Int ->
                    checkIfExpiredDisplayDialog()
                }, null, null
            )
        } else {
            this.checkIfExpiredDisplayDialog()
        }
    }

    /**
     * EXPIRED ends with a fatal error and never launches the attempt. OPTIONAL and WILL_EXPIRE
     * only send a broadcast before connecting.
     */
    fun checkIfExpiredDisplayDialog() {
        val dialogType = ErrorDialogFactory().create(service, false);
        if (dialogType == DialogType.EXPIRED) {
            reportFatalError("FATAL_ERROR_APP_VERSION_EXPIRED")
            return
        }

        if (dialogType == DialogType.OPTIONAL ||
            dialogType == DialogType.WILL_EXPIRE
        ) {
            broadcastOutOfDate(dialogType)
        }

        // GlobalScope ties the attempt to no lifecycle, so the stored job is the only handle for
        // cancelling it.
        this.dialogJob = GlobalScope.launch {
            this@ConnectionAttempt.attemptToConnect()
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process.
     */
    open fun broadcastOutOfDate(dialogType: DialogType) {
        val intent = Intent("IssueCaught");
        intent.putExtra("error", "APP_OUT_OF_DATE");
        intent.putExtra("alertType", dialogType.alertType);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * When called from inside attemptToConnect, cancelling dialogJob cancels the caller's own
     * coroutine, but onFatalError still runs because it is a plain synchronous call.
     */
    fun reportFatalError(fatalErrorString: String) {
        if (connectLock.isLocked) connectLock.unlock()
        dialogJob?.cancel()
        this.onFatalError(fatalErrorString)
    }

    /**
     * The tunnel's statuses: CONNECTED ends the attempt (cancelled, onConnected, then the wait is
     * released); every status then goes to stateCallback.
     */
    fun onStatus(state: String, mode: Mode) {
        if (state == "CONNECTED") {
            cancelled = true
            onConnected(activeConnection!!, proxyTunnel, usesDynamicIp, dynamicIpId)
            cancelPending()
        }
        stateCallback(state, mode)
    }

    /**
     * Mutex.unlock throws IllegalStateException on a mutex that is not locked, hence the isLocked
     * guard.
     */
    fun cancelPending() {
        if (connectLock.isLocked) {
            connectLock.unlock()
        }
    }

    /**
     * The pairs follow the connectionOrder preference. Each UDP or TCP entry expands to its
     * dynamic pair then its cached pair, and null endpoints are kept for the loop to skip. For
     * example, an order naming TCP then OBFS gives [TCP dynamic, TCP cached, OBFS]. Repeated names
     * repeat pairs, and other modes are dropped.
     */
    open fun getEndpoints(): List<Pair<Mode, Any?>> {
        val protocolList = mutableListOf<Pair<Mode, Any?>>()
        val protocols: String = PrefKeys.get(this.getPreferences(), PrefKeys.connectionOrder)
        val allowedProtos: List<Mode> =
            protocols.split(",").map { name -> Mode.fromString(name) }
        allowedProtos.forEach { proto ->
            when (proto) {
                Mode.OBFS -> protocolList.add(Pair(proto, this.obfsEndpoint))

                Mode.UDP -> {
                    protocolList.add(Pair(proto, this.dynamicUdpEndpoint))
                    protocolList.add(Pair(proto, this.udpEndpoint))
                }

                Mode.TCP -> {
                    protocolList.add(Pair(proto, this.dynamicTcpEndpoint))
                    protocolList.add(Pair(proto, this.tcpEndpoint))
                }

                else -> {}
            }
        }

        // add defaults
        if (protocolList.isEmpty()) {
            protocolList.add(Pair(Mode.OBFS, this.obfsEndpoint))
            protocolList.add(Pair(Mode.UDP, this.dynamicUdpEndpoint))
            protocolList.add(Pair(Mode.UDP, this.udpEndpoint))
            protocolList.add(Pair(Mode.TCP, this.dynamicTcpEndpoint))
            protocolList.add(Pair(Mode.TCP, this.tcpEndpoint))
        }

        return protocolList
    }

    fun buildConfig(method: Mode, serverIp: String, serverPort: Int, route: String): String {
        val protocol = when (method) {
            Mode.OBFS -> Pair("tcp", this.obfsEndpoint?.miscInformation)
            Mode.UDP -> Pair("udp", this.udpEndpoint?.miscInformation)
            Mode.TCP -> Pair("tcp", this.tcpEndpoint?.miscInformation)
            else -> return ""
        }

        val options = this.config ?: return ""
        val protocolText = protocol.first
        val header = protocol.second ?: ""
        val configBuilder = StringBuilder()
        configBuilder.append("${header}proto $protocolText" + "4\nremote ${serverIp} $serverPort\n${route}${options.caCert}${options.publicCert}${options.privateKey}${options.tlsKey}")
        return configBuilder.toString()
    }
}
