package app.logging

import android.content.Context
import android.util.Base64
import app.dao.RegionDatabaseManager
import app.net.PostRequest
import app.ovpn.download.EndpointConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.sendLogCoroutine(
    context: Context,
    metaData: String,
    description: String,
    componentError: String,
    error: String,
    stackTrace: String,
    isUpload: String,
    callback: (Int) -> Unit
) {
    delay(3000)

    val rdbm = RegionDatabaseManager.getInstance(context)
    val target = LoggingTarget.ERROR_LOGGING

    val dbIps = rdbm.dynamicIpDao.getByIpType("Upload_Server")
    rdbm.filterExpiredDynamicIps(dbIps)
    val dynamicIps = dbIps.map { it.ipAddress }

    val cfg = EndpointConfig.getInstance(context)
    val httpUrls = cfg.uploadHosts.toList()
    val userAgent = cfg.uploadUserAgent

    val user = GlobalScope.async(Dispatchers.IO) {
        fetchUser()
    }.await()
    val params = listOf(
        "user" to user,
        "metadata" to metaData,
        "description" to Base64.encodeToString(description.toByteArray(), Base64.DEFAULT),
        "componentError" to componentError,
        "error" to error,
        "stackTrace" to stackTrace,
        "isUpload" to isUpload
    )

    val postRequestConfig = PostRequest.RequestConfig(
        context = context,
        serverType = "i",
        target = target,
        ipAddresses = dynamicIps,
        httpUrls = httpUrls,
        endpoint = "cgi-bin/loggingHandler.py",
        params = params,
        userAgent = userAgent
    )

    // With no IPs or hosts, nothing is tried and the callback receives 404.
    var result: Pair<Int, String?> = 404 to null
    // Dynamic IPs are tried before the configured hosts. If every attempt fails, the last
    // attempt's code is reported.
    for (url in postRequestConfig.ipAddresses + postRequestConfig.httpUrls) {
        result = PostRequest.post(url, postRequestConfig)
        // A response body means the upload went through
        if (result.second != null) {
            break
        }
    }
    val responseCode = result.first
    // The callback always runs on the main thread, so it may touch views.
    launch(Dispatchers.Main) {
        callback(responseCode)
    }
}
