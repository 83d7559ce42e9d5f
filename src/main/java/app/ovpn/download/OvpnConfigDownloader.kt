/*
 * Fetches configuration details for one region over TLS and parses the JSON reply into OVPNInfo. A
 * socket factory is built from certificate text returned by VpnConfigLoader.fetchBootstrapText.
 * The request is then POSTed to the region's dynamic addresses and, failing those, to its
 * configured servers. The first body received is parsed. The result pairs a response code with the
 * parsed object, or with null on any failure.
 */
package app.ovpn.download

import android.content.Context
import app.dao.RegionDatabaseManager
import app.logging.Log2
import app.logging.LogCategory
import app.net.PostRequest
import com.selralor.eclipsevpn.downloads.OVPNInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.InputStream
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

object OvpnConfigDownloader {

    /**
     * Built once and reused across calls, with KotlinJsonAdapterFactory letting Moshi map Kotlin
     * class properties by reflection.
     */
    private val adapter: JsonAdapter<OVPNInfo> = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(OVPNInfo::class.java)

    /**
     * Returns (495, null) when no socket factory can be made, and the last attempt's code with
     * null when no host returns a body or the body fails to parse.
     */
    fun downloadConfig(
        context: Context,
        regionUid: Int,
        requestTypes: List<OVPNInfo.Field>
    ): Pair<Int, OVPNInfo?> {
        val category = LogCategory.CONFIG_REQUEST
        val repo = RegionDatabaseManager.getInstance(context)
        val socketFactory = try {
            // Only the second value is used, and it is read as the UTF-8 text of a single X.509
            // certificate.
            val (_, publicKeys) = VpnConfigLoader.fetchBootstrapText(context, regionUid)
            if (publicKeys != null) {
                val certs = CertificateFactory.getInstance("X.509")
                val x509Cert = certs.generateCertificate(
                    publicKeys.toByteArray(Charsets.UTF_8).inputStream()
                ) as X509Certificate
                TlsSocketHelper.createSocketFactory(arrayListOf(x509Cert))
            } else null
        } catch (e: NoSuchAlgorithmException) {
            Log2.error(category, 7, e.message, e.stackTraceToString())
            null
        } catch (e: KeyManagementException) {
            Log2.error(category, 8, e.message, e.stackTraceToString())
            null
        } catch (e: Exception) {
            Log2.error(category, 1, e.message, e.stackTraceToString())
            null
        }
        if (socketFactory == null) {
            // A missing certificate and a setup failure both end here before any host is
            // contacted.
            return Pair(495, null)
        }

        val dynamicIps = repo.dynamicIpDao
            .getByIpTypeAndRegionId("Ovpn_File_Server", regionUid)
        repo.filterExpiredDynamicIps(dynamicIps)
        val dynamicAddressList = dynamicIps.map { it.ipAddress }

        val keyGroups = repo.configServerDao.getByRegionId(regionUid)
        val keyGroupAddresses = keyGroups.map { it.address }

        val userAgent = repo.regionDetailsDao.getUserAgent(regionUid)
        val path = "cgi-bin/2/requestManager"

        // Each requested field becomes its own requestType pair, so two fields send two parameters
        // with the same name. Locale.ROOT keeps the lowercase value independent of the device
        // language.
        val extraParams = requestTypes.map { type ->
            Pair("requestType", type.name.lowercase(Locale.ROOT))
        }

        val requestConfig = PostRequest.RequestConfig(
            context = context,
            logTag = "b",
            component = category,
            dynamicIps = dynamicAddressList,
            fallbackIps = keyGroupAddresses,
            path = path,
            params = extraParams,
            sslSocketFactory = socketFactory,
            baseUserAgent = userAgent
        )

        // Dynamic addresses are tried first, then the configured servers;
        // the code of the last attempt is kept when none returns a body.
        var responseCode = 404
        var inputStream: InputStream? = null

        // The loop stops at the first attempt that yields a stream, so responseCode belongs to
        // that attempt.
        for (host in requestConfig.dynamicIps) {
            val attempt = PostRequest.post(host, requestConfig)
            responseCode = attempt.first
            if (attempt.second != null) {
                inputStream = attempt.second
                break
            }
        }

        // Configured servers are tried only when no dynamic address returned a body, and if both
        // lists are empty the code stays 404.
        if (inputStream == null) {
            for (host in requestConfig.fallbackIps) {
                val attempt = PostRequest.post(host, requestConfig)
                responseCode = attempt.first
                if (attempt.second != null) {
                    inputStream = attempt.second
                    break
                }
            }
        }

        if (inputStream != null) {
            // use closes the reader, and with it the response stream, even if reading fails.
            val jsonResult = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            try {
                // A JSON null literal makes fromJson return null, which also yields a pair with no
                // info.
                val parsed = adapter.fromJson(jsonResult)
                return Pair(responseCode, parsed)
            } catch (e: Exception) {
                Log2.error(category, 11, e.message, e.stackTraceToString())
                return Pair(responseCode, null)
            }
        }

        // Reached only when no host returned a stream, so the code comes from the last attempt.
        return Pair(responseCode, null)
    }

}
