/*
 * Downloads a region's OpenVPN configuration, stores it, and returns an HTTP-style status code for
 * the outcome. The per-protocol texts are saved with storeRecord under "obfs", "udp" and "tcp",
 * and the auth text is saved with storeEntry under the config's id.
 */
package app.ovpn.download

import android.content.Context
import app.dao.RegionDatabaseManager
import app.logging.Log2
import app.logging.LogCategory
import app.util.DialogHelper.Companion.storeEntry
import app.util.DialogHelper.Companion.storeRecord
import com.selralor.eclipsevpn.downloads.OVPNInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.net.HttpURLConnection

suspend fun downloadOVPNFiles(
    context: Context,
    regionUid: Int,
    requestTypes: List<OVPNInfo.Field>
): Int = coroutineScope {
    // The download and database writes run on the IO dispatcher, and the caller stays suspended
    // until they finish.
    async(Dispatchers.IO) {
        val database = RegionDatabaseManager.getInstance(context)
        return@async try {
            val configResponse = OvpnConfigDownloader.downloadConfig(
                context, regionUid, requestTypes
            ).let {
                // first is the response code and second is the configuration, or null.
                it.first to it.second
            }

            // var, because a missing configuration can replace the code below.
            var responseCode = configResponse.first
            val config = configResponse.second

            if (config != null) {
                storeRecord(database, "obfs", regionUid, config.obfs)
                storeRecord(database, "udp", regionUid, config.udp)
                storeRecord(database, "tcp", regionUid, config.tcp)

                val id = config.id
                storeEntry(context, database, config.auth, id)
            } else if (responseCode <= 400) {
                responseCode = HttpURLConnection.HTTP_NOT_FOUND
            }

            responseCode
        } catch (e: Exception) {
            // The message and stack trace go to the error log under CONFIG_REQUEST.
            Log2.error(
                LogCategory.CONFIG_REQUEST,
                1,
                e.message,
                e.stackTraceToString()
            )
            // Any exception is reported as 408.
            HttpURLConnection.HTTP_CLIENT_TIMEOUT
        }
    }.await()
}
