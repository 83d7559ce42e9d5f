package app.ovpn.download

import android.content.Context
import androidx.preference.PreferenceManager
import app.logging.Log2
import app.logging.LogCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import prefs.PrefKeys

/**
 * UpdateRetriever's coroutines and default callbacks, as the Kotlin that the decompiled
 * RetrieveUpdateTask, RetrieveUpdateNotifier, RetrieveUpdateTaskNotifier and the no-op lambdas
 * (NoopAction … DefaultIntHandler) stand for; those classes are kept out of the build.
 */
object UpdateJobs {
    @JvmField
    val NO_RESULT: (Int) -> Unit = {}

    @JvmField
    val NO_ACTION: () -> Unit = {}

    /**
     * The fetch on the IO dispatcher: fetches the server state, applies it, records the result
     * code (404 when the fetch throws), then reports it to onUpdated and onFinished on the main
     * thread and to the queued listeners on this thread.
     */
    @JvmStatic
    fun retrieve(context: Context): Job = GlobalScope.launch(Dispatchers.IO) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        UpdateRetriever.lastResultCode = 404
        try {
            val (code, state) = VpnConfigLoader.fetchServerState(context)
            if (state != null) {
                // Cleared before applying; applyServerState sets it again when the server's stamp
                // is newer.
                PrefKeys.set(preferences, PrefKeys.sendDebugLogs, false)
                UpdateRetriever.applyServerState(UpdateRetriever.instance, preferences, context, state)
            }
            UpdateRetriever.lastResultCode = code
        } catch (e: Exception) {
            Log2.log(LogCategory.BOOTSTRAP_REQUEST, 1, e.message, e.stackTraceToString())
        }
        // Stored so that retrieveUpdate can cancel and restart it while this job is active.
        UpdateRetriever.notifyJob = notifyResult(this)
        for (listener in UpdateRetriever.listeners) {
            listener(UpdateRetriever.lastResultCode)
        }
        UpdateRetriever.listeners.clear()
    }

    /** Reports the latest code to the latest onUpdated, then runs onFinished, on the main thread. */
    @JvmStatic
    fun notifyResult(scope: CoroutineScope): Job = scope.launch(Dispatchers.Main) {
        UpdateRetriever.onUpdated(UpdateRetriever.lastResultCode)
        UpdateRetriever.onFinished()
    }
}
