package app.ovpn.download

import android.content.Context
import app.dao.RegionDatabaseManager
import app.logging.Log2
import app.logging.LogCategory
import app.net.PostRequest
import com.selralor.eclipsevpn.downloads.ServerState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Requests to the bootstrap servers: the server state (region list, update details, topics) and a
 * region's file-server certificate. The hosts are EndpointConfig's bootstrap hosts, then the
 * unexpired "Bootstrap" dynamic IPs of the database; the first host that answers with a body wins,
 * otherwise the last host's code is returned (404 when there is no host).
 */
object VpnConfigLoader {
    private const val PATH = "cgi-bin/2/bootstrap"

    private val adapter: JsonAdapter<ServerState> = Moshi.Builder()
        .add(ServerState.UpdateDetails.UpdateDetailsAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(ServerState::class.java)

    fun fetchServerState(context: Context): Pair<Int, ServerState?> {
        val (code, text) = request(context, listOf("requestType" to "state"))
        if (text == null) {
            return Pair(code, null)
        }
        return try {
            Pair(code, adapter.fromJson(text))
        } catch (e: Exception) {
            Log2.log(LogCategory.BOOTSTRAP_REQUEST, 11, e.message, e.stackTraceToString())
            Pair(code, null)
        }
    }

    /** The PEM certificate of the region's file server, which configuration downloads pin. */
    fun fetchBootstrapText(context: Context, regionUid: Int): Pair<Int, String?> {
        val (code, text) = request(context, listOf("requestType" to "cert", "uid" to regionUid.toString()))
        return Pair(code, text?.takeIf { it.isNotBlank() })
    }

    private fun request(context: Context, params: List<Pair<String, String>>): Pair<Int, String?> {
        val endpoints = EndpointConfig.getInstance(context)
        val database = RegionDatabaseManager.getInstance(context)
        val rows = database.filterExpiredDynamicIps(database.dynamicIpDao.getByIpType("Bootstrap"))
        val config = PostRequest.RequestConfig(
            context = context,
            logTag = "a",
            component = LogCategory.BOOTSTRAP_REQUEST,
            dynamicIps = rows.map { it.ipAddress },
            fallbackIps = endpoints.bootstrapHosts.toList(),
            path = PATH,
            params = params,
            baseUserAgent = endpoints.bootstrapUserAgent
        )
        var result: Pair<Int, String?> = Pair(404, null)
        for (host in config.fallbackIps + config.dynamicIps) {
            val attempt = PostRequest.post(host, config)
            result = Pair(attempt.first, attempt.second?.bufferedReader(Charsets.UTF_8)?.use { it.readText() })
            if (result.second != null) {
                break
            }
        }
        return result
    }
}
