/*
 * Drives a single process-wide VPN connection and mirrors its state to Android. The service must
 * register itself through bindService first, because every accessor below reads the lateinit
 * service. connectTunnel and connect each create an attempt object, store it in session and pass
 * it callbacks. Those callbacks route status strings through handleStatus or onConnected, which
 * update connectionStatus, the NetworkStateTracker monitors, the foreground notification and local
 * "StateChange" broadcasts. A successful attempt hands over the tunnel and network watcher.
 * terminate tears all of this down and posts a disconnected notification.
 */
package app.vpn.control

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.logging.LogCategory
import app.logging.Log2

import app.async.CallbackRouter

import com.selralor.EclipseVPN.R
import com.selralor.eclipsevpn.coreui.MainActivity
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState

import app.vpn.control.TunnelSession.Mode

import kotlinx.atomicfu.atomic

import app.proxy.ProxyChain

import scheduling.IpRefreshScheduler

/**
 * Starts the service's connection attempts and mirrors their progress in the
 * foreground notification, the network state tracking and local broadcasts.
 */
object ConnectionController {

    /**
     * Non-null only while an attempt is in flight; connect returns early while it is set, and both
     * success and error callbacks clear it.
     */
    var session: ConnectionAttempt? = null
    /**
     * Holds the result of the last successful attempt; terminate closes it and clears the field.
     */
    var tunnel: TunnelSession? = null
    var networkWatcher: ProxyChain? = null
    lateinit var service: VirtualPrivateNetworkService
    /**
     * Attempt counter passed to startConnectingMonitor; CONNECTED resets it to 0 and each
     * connecting-type status or failed swap increments it.
     */
    var retryState = atomic(0)

    /** The service sets itself here in onCreate, before any other member is used. */
    fun bindService(service: VirtualPrivateNetworkService) {
        this.service = service
    }

    /** The engine reports PAUSE, which leaves the service PAUSED until resumeTunnel. */
    fun pauseTunnel() {
        tunnel?.pause()
    }

    fun resumeTunnel() {
        tunnel?.resume()
    }

    /** The engine checks its server again: RECONNECTING, then CONNECTED or DISCONNECTED. */
    fun triggerNetworkCheck() {
        tunnel?.reconnect()
    }

    /**
     * These forwarders read the lateinit service, so touching them before bindService throws
     * UninitializedPropertyAccessException.
     */
    val preferences: SharedPreferences get() = service.preferences
    val notifications: NotificationHelper get() = service.foregroundNotifier
    var connectionStatus: ConnectionState
        get() = service.connectionStatus
        set(value) { service.connectionStatus = value }

    fun onConnected(protocol: Mode) {
        connectionStatus = ConnectionState.CONNECTED
        NetworkStateTracker.stopConnectingMonitor()
        // Both monitors are stopped before one may be restarted, so a repeated CONNECTED never
        // leaves two monitors running.
        NetworkStateTracker.stopConnectedMonitor()
        if (networkWatcher == null && protocol == Mode.TCP || protocol == Mode.OBFS) {
            NetworkStateTracker.startConnectedMonitor(service)
        }
        val helper = notifications
        helper.buildForegroundNotification(R.string.service_notification_connected_title)?.let {
            // Reuses foreground id 1642, so this notification replaces the connecting one posted
            // by handleStatus.
            helper.service.startForeground(1642, it)
        }
        broadcastState("Connected")
    }

    private fun scheduleRefresh(dynamic: Boolean, expires: Long) {
        // refreshIp is stored as the inverse of dynamic. A scheduled refresh is only set up when
        // the address is dynamic and has a real expiry.
        preferences.edit().putBoolean("refreshIp", !dynamic).apply()
        if (dynamic && expires != -1L) {
            // The setting is in minutes and is multiplied by 60. With the default 120 and expires
            // 1,000,000, the scheduler gets the window 992,800 to 1,000,000.
            val buffer = preferences.getInt("minutesScatterBeforeExpiration", 120) * 60
            IpRefreshScheduler.schedule(service, expires - buffer, expires)
        }
    }

    /**
     * The callbacks passed, in order, handle status, region strings, clearing the old disconnected
     * notice, fatal error, and success. The attempt is stored in session before connectIfNeeded
     * runs.
     */
    fun connectTunnel(expires: Int) {
        ConnectionAttempt(
            service, expires,
            { status, protocol -> handleStatus(status, protocol) },
            { regionNameMap, regionDetails ->
                notifications.extraStrings = regionNameMap
                notifications.regionDetails = regionDetails
            },
            { NotificationManagerCompat.from(service).cancel(12) },
            { error ->
                Log2.report(LogCategory.VPN_CONNECTION, 12, error)
                // terminate runs first and already clears session. The error broadcast is
                // therefore sent after the service has been told to stop.
                terminate()
                val intent = Intent("IssueCaught")
                intent.putExtra("error", error)
                LocalBroadcastManager.getInstance(service).sendBroadcast(intent)
                session = null
            },
            { resource, retries, key, interval ->
                scheduleRefresh(key, interval); tunnel = resource; networkWatcher = retries; session = null
            }
        ).also { session = it }.connectIfNeeded()
    }

    fun broadcastState(state: String) {
        // Sent through LocalBroadcastManager, so only receivers in this process see "Connected",
        // "Disconnected" or "Connecting".
        val intent = Intent("StateChange").putExtra("state", state)
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent)
    }

    /**
     * Compares plain status strings; a status matching none of the branches changes nothing.
     */
    fun handleStatus(status: String, swapTo: Mode) {
        if (status == "CONNECTED") {
            onConnected(swapTo)
            // Resetting here makes the monitor of the next reconnect start from attempt 1.
            retryState.value = 0
        } else if (session == null && status == "CORE_THREAD_INACTIVE" || status == "DISCONNECTED") {
            connectionStatus = ConnectionState.DISCONNECTED
            session?.cancelPending()
            NetworkStateTracker.stopConnectingMonitor()
            NetworkStateTracker.stopConnectedMonitor()
            notifications.service.stopForeground(true)
            broadcastState("Disconnected")
        } else if (status == "CONNECTING" || status == "RECONNECTING" || status == "PAUSE") {
            // PAUSE shares this path but records PAUSED, so callers can tell a paused tunnel from
            // one still connecting.
            connectionStatus = if (status == "PAUSE") ConnectionState.PAUSED else ConnectionState.CONNECTING
            // addAndGet returns the incremented value, so the first status after a reset passes 1.
            NetworkStateTracker.startConnectingMonitor(service, retryState.addAndGet(1))
            // Bring the service into the foreground, creating the connection channel where channels exist
            val helper = notifications
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = helper.contextWrapper.getString(R.string.connection_channel_name)
                // Creating a channel whose id already exists leaves it in place, so calling this
                // on every status is harmless.
                val channel = NotificationChannel("88821", channelName, NotificationManager.IMPORTANCE_LOW)
                channel.lightColor = Color.BLUE
                channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                channel.setShowBadge(false)
                val manager = helper.service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(channel)
                helper.buildForegroundNotification(R.string.service_notification_connecting_title)?.let {
                    helper.service.startForeground(1642, it)
                }
            } else {
                // Below API 26 no channel is needed, and a bare Notification satisfies
                // startForeground.
                helper.service.startForeground(1642, Notification())
            }
            val current = notifications
            current.buildForegroundNotification(R.string.service_notification_connecting_title)?.let {
                current.service.startForeground(1642, it)
            }
            broadcastState("Connecting")
        }
    }

    /**
     * The state is marked DISCONNECTED first, then the user-facing notice is posted, then the
     * service, scheduler, monitors, attempt, watcher and tunnel are shut down.
     */
    fun terminate() {
        connectionStatus = ConnectionState.DISCONNECTED
        val sdkInt = Build.VERSION.SDK_INT
        val helper = notifications
        val ch = if (sdkInt >= Build.VERSION_CODES.O) {
            NotificationChannel(
                "78598",
                helper.contextWrapper.getString(R.string.terminated_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { setShowBadge(false); description = helper.contextWrapper.getString(R.string.terminated_channel_description) }
        } else null
        // Passes null below API 26, where ch is never built.
        notifications.createNotificationChannel(ch)
        val mgr = NotificationManagerCompat.from(service)
        val current = notifications
        val intent = Intent(current.service, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val context = current.appContext
        // From API 23, the pending intent is made immutable. Android 12 and later require an
        // explicit mutability flag.
        val pi = if (sdkInt >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(context, 555, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(context, 555, intent, 0)
        }
        val builder = NotificationCompat.Builder(current.appContext, "78598")
        builder.setSmallIcon(R.drawable.warning)
        builder.setContentTitle(current.contextWrapper.getString(R.string.service_notification_disconnected_title))
        builder.setContentText(current.contextWrapper.getString(R.string.service_notification_disconnected_message))
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setContentIntent(pi)
        if (sdkInt >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH)
        }
        val n = builder.build()
        // Id 12 is the same one that connectTunnel's third callback cancels when a new attempt
        // begins.
        mgr.notify(12, n)
        service.stopSelf()
        IpRefreshScheduler.cancel(service)
        NetworkStateTracker.stopConnectingMonitor(); NetworkStateTracker.stopConnectedMonitor()
        // Stops the attempt's dialog job, connection and proxy, then reports DISCONNECTED through
        // it before session is dropped.
        session?.let { attempt ->
            attempt.dialogJob?.cancel()
            attempt.activeConnection?.close()
            attempt.proxyTunnel?.release(attempt.service.applicationContext)
            attempt.onStatus("DISCONNECTED", Mode.NONE)
        }
        session = null
        networkWatcher?.release(service.applicationContext)
        networkWatcher = null
        tunnel?.close()
        tunnel = null
    }

    /**
     * Swaps protocols on a live connection only. It is ignored while another attempt runs or after
     * the state has become DISCONNECTED.
     */
    fun connect(vararg protocolsToSwapTo: Mode) {
        if (session != null) return
        if (connectionStatus == ConnectionState.DISCONNECTED) return
        ProtocolSwapAttempt(
            service, service.regionUid,
            { eventMessage, protocol ->
                if (eventMessage == "CONNECTED") onConnected(protocol)
                else if (connectionStatus != ConnectionState.PAUSED && session == null && eventMessage == "CORE_THREAD_INACTIVE") {
                    connectionStatus = ConnectionState.DISCONNECTED; session?.cancelPending()
                }
            },
            { regionNameMap, regionDetails ->
                notifications.extraStrings = regionNameMap
                notifications.regionDetails = regionDetails
            },
            { },
            { error ->
                Log2.report(LogCategory.VPN_CONNECTION, 13, error)
                // A failed swap stops only the attempt's own resources. The existing tunnel and
                // watcher stay in place.
                session?.let { attempt ->
                    attempt.dialogJob?.cancel(null)
                    attempt.activeConnection?.stop()
                    attempt.proxyTunnel?.release(attempt.service.applicationContext)
                }
                session = null
                // Restart whichever network monitors were running
                val attemptNumber = retryState.addAndGet(1)
                // Only monitors whose job is still set are restarted; the connecting one gets the
                // newly incremented attempt number.
                NetworkStateTracker.connectingMonitorJob?.let {
                    it.cancel(null)
                    NetworkStateTracker.connectingMonitorJob = null
                    NetworkStateTracker.startConnectingMonitor(service, attemptNumber)
                }
                NetworkStateTracker.connectedMonitorJob?.let {
                    it.cancel(null)
                    NetworkStateTracker.connectedMonitorJob = null
                    NetworkStateTracker.startConnectedMonitor(service)
                }
                // Unlike scheduleRefresh, a failure always requests an IP refresh.
                preferences.edit().putBoolean("refreshIp", true).apply()
            },
            { resource, retries, key, interval -> scheduleRefresh(key, interval); networkWatcher?.release(service.applicationContext); tunnel?.stop(); tunnel = resource; networkWatcher = retries; tunnel?.start(CallbackRouter.INSTANCE_3); session = null },
            *protocolsToSwapTo
        ).also { session = it }.connectIfNeeded()
    }
}
