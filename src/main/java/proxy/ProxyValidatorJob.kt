/*
 * Checks whether a proxy host and port work and reports the outcome as 0 or a string resource id.
 * validateProxy starts validate on an IO coroutine. validate waits for the VPN to reach
 * DISCONNECTED, then runs four probe tasks that share one AtomicReference of ProxyCheckState. The
 * proxy type and error type found there become the result code, kept in the IntRef. On success the
 * proxy type is saved to preferences, otherwise it is logged, and the callback then gets the code
 * on the main thread.
 */
package proxy

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.selralor.EclipseVPN.R
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState
import connect.ProxyConnectTask
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import loader.AppListLoader
import app.logging.Log2
import app.logging.LogCategory
import proxycheck.ProxyCheckState
import app.errors.ProxyErrorType
import proxycheck.ProxyType
import state.Closer

/**
 * The IntRef result carries the code from the mapping step to the final callback.
 */
internal class ProxyValidatorJob(
    private val statusProvider: () -> ConnectionState,
    private val proxyHost: String?,
    private val proxyPort: Int,
    private val username: String,
    private val password: String,
    private val context: Context,
    private val result: Ref.IntRef,
    private val callback: (Int) -> Unit
) {

    companion object {
        /**
         * Tests the proxy off the main thread; [callback] gets 0 or a message id on the main
         * thread. The running Job is kept in Closer.current, so a second submit can cancel it.
         */
        fun validateProxy(
            statusProvider: () -> ConnectionState,
            proxyHost: String?,
            proxyPort: Int,
            username: String,
            password: String,
            context: Context,
            callback: (Int) -> Unit
        ): Job {
            val job = ProxyValidatorJob(statusProvider, proxyHost, proxyPort, username, password,
                context, Ref.IntRef(), callback)
            // validate is a CoroutineScope extension declared inside the class, so it needs the
            // job as the extra receiver to be called here.
            val launched = CoroutineScope(Dispatchers.IO).launch { with(job) { validate() } }
            Closer.current = launched
            return launched
        }
    }

    suspend fun CoroutineScope.validate() {
        // Wait until the VPN is disconnected
        while (statusProvider() != ConnectionState.DISCONNECTED) {
            try {
                delay(500L)
            } catch (e: InterruptedException) {
                // keep polling
            }
        }

        // Find and launch the appropriate task
        val task = ProxyCheckRequest(proxyHost, proxyPort, username, password, context)
        val checkState = AtomicReference(ProxyCheckState())
        // A null host or a port of -1 skips all probes, and the default ProxyCheckState decides
        // the message alone.
        val result = if (proxyHost == null || proxyPort == -1) {
            checkState.get()
        } else {
            // Run the checks in parallel and wait up to 20 seconds for one of them to report back
            val executor = Executors.newFixedThreadPool(4)
            try {
                // The monitor is held while submitting, and wait releases it. Wait returns early
                // only if something notifies this same AtomicReference, and otherwise after 20 000
                // ms.
                synchronized(checkState) {
                    executor.submit(VpnSocketTest(task, checkState, 0))
                    executor.submit(ProxyConnectTask(task, checkState, 3))
                    executor.submit(AppListLoader(task, checkState, 2))
                    executor.submit(VpnSocketTest(task, checkState, 1))
                    (checkState as Object).wait(20_000L)
                }
            } catch (e: InterruptedException) {
                e.message
            }
            // Interrupts any probe still running once the wait ends, so the result is whatever
            // checkState holds at this point.
            executor.shutdownNow()
            checkState.get().proxyType.toString()
            checkState.get()
        }
        val proxyType = result.proxyType
        val errorType = result.errorType
        val localServer = proxyHost == "127.0.0.1" || proxyHost == "localhost" || proxyHost.toBoolean()
        // With a detected type, AUTH_ERROR and an empty username, the result is
        // proxy_authentication_needed_error. With the same error and a non-empty username, it is
        // proxy_authentication_incorrect_error.
        this@ProxyValidatorJob.result.element = when (proxyType) {
            null -> R.string.proxy_unable_to_connect_error_message
            // CANNOT_DETECT ignores errorType, and the message depends only on whether the host
            // counts as local.
            ProxyType.CANNOT_DETECT ->
                if (localServer) {
                    R.string.proxy_unable_to_connect_error_message_local
                } else {
                    R.string.proxy_unable_to_connect_error_message
                }
            else ->
                when (errorType) {
                    ProxyErrorType.AUTH_ERROR -> {
                        if (username == "") {
                            R.string.proxy_authentication_needed_error
                        } else {
                            R.string.proxy_authentication_incorrect_error
                        }
                    }
                    ProxyErrorType.NOT_FOUND -> R.string.proxy_unknown_host_error
                    ProxyErrorType.NO_ERROR -> 0
                    ProxyErrorType.UNSPECIFIED ->
                        if (localServer) {
                            R.string.proxy_unable_to_connect_error_message_local
                        } else {
                            R.string.proxy_unable_to_connect_error_message
                        }
                    null -> R.string.proxy_unable_to_connect_error_message
                }
        }

        // Only a zero result, meaning a detected type with NO_ERROR, writes the proxy type value
        // to the default preferences.
        if (this@ProxyValidatorJob.result.element == 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit {
                putInt("proxyType", proxyType!!.value)
            }
        } else {
            Log2.logger.log(
                LogCategory.PROXY,
                9,
                "${errorType?.name} - ${proxyType?.name} - $proxyHost - (port $proxyPort)"
            )
        }
        // The callback is launched as a child in the IO scope, so it runs on the main thread after
        // all the work above.
        launch(Dispatchers.Main) {
            callback(this@ProxyValidatorJob.result.element)
        }
    }
}
