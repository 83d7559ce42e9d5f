/*
 * Sends an HTTPS form POST and returns the status code together with the response body stream.
 * post normalizes the endpoint into an https URL ending in a slash and extracts its host. When
 * RequestConfig.proxyEnabled is set, it builds a ProxyChain toward that host on port 443 from
 * stored proxy details and sends the request to the chain's address instead. RequestConfig reads
 * its settings from preferences and the context once, at construction, and its default socket
 * factory comes from embeddedSocketFactory, which is cached in TlsSocketHelper. Exceptions caught
 * during the request are logged and mapped to numeric codes instead of being rethrown.
 */
package app.net

import android.content.Context
import androidx.preference.PreferenceManager
import app.logging.Log2
import app.logging.LogCategory
import app.ovpn.download.EndpointConfig
import app.ovpn.download.TlsSocketHelper
import app.errors.ProxyException
import app.proxy.ProxyChain
import proxy.ProxyBuilder
import app.proxy.user.ProxyStore
import prefs.PrefKeys
import app.locale.TlsHelper
import kotlin.Pair as Pair2
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocketFactory

object PostRequest {

    fun post(endpoint: String, config: RequestConfig): Pair2<Int, InputStream?> {
        var urlString = endpoint
        if (!urlString.startsWith("https://")) {
            urlString = "https://" + urlString
        }
        if (!urlString.endsWith("/")) {
            urlString += "/"
        }

        val startingIndex = urlString.indexOf("/") + 2
        val partialAddr = urlString.substring(startingIndex)
        val endIndex = partialAddr.indexOf("/")
        val hostname = partialAddr.substring(0, endIndex)

        var networkWatcher: ProxyChain? = null
        if (config.proxyEnabled) {
            try {
                val addr = InetSocketAddress(hostname, 443)
                val builder = ProxyBuilder().apply { address = addr }
                val proxyDetails = ProxyStore().load(config.context)
                    ?: throw ProxyException("Unable to retrieve proxy details from disk")
                builder.proxies.add(proxyDetails)
                networkWatcher = builder.build(config.context)
            } catch (e: ProxyException) {
                Log2.log(config.component, 10, e.message, e.stackTraceToString())
                // 999 tells the caller that proxy setup failed and no request was sent.
                return Pair2(999, null)
            }
        }

        // 495 is returned only if NoSuchAlgorithmException or KeyManagementException is caught,
        // since those handlers leave it unchanged.
        var resultCode = 495
        var responseStream: InputStream? = null
        try {
            val baseUrl = if (networkWatcher != null) {
                URL("https://${networkWatcher.address.hostString}:${networkWatcher.address.port}")
            } else {
                URL(urlString)
            }
            val url = URL(baseUrl, config.path)

            val httpsConnection = url.openConnection() as HttpsURLConnection
            httpsConnection.setRequestProperty("User-Agent", config.userAgent)
            httpsConnection.sslSocketFactory = config.sslSocketFactory
            // The verifier is keyed by clientId, not by the host in url, so hostname checking is
            // independent of whether the proxy address is used.
            httpsConnection.hostnameVerifier = TlsHelper.hostnameVerifier(config.clientId)
            val timeout = 10000
            httpsConnection.connectTimeout = timeout
            httpsConnection.readTimeout = timeout
            httpsConnection.requestMethod = "POST"
            httpsConnection.doInput = true
            httpsConnection.doOutput = true

            // Writing to outputStream opens the connection and sends the form-encoded body; use
            // closes the stream, so the later connect call adds nothing.
            OutputStreamWriter(httpsConnection.outputStream, Charsets.UTF_8).buffered().use { writer ->
                writer.write(getParams(config.params))
                writer.flush()
            }
            httpsConnection.connect()

            resultCode = httpsConnection.responseCode
            // Only a 200 response exposes its body; the caller then owns this stream and must
            // close it.
            if (resultCode == 200) {
                responseStream = httpsConnection.inputStream
            }
        } catch (e: FileNotFoundException) {
            android.util.Log.getStackTraceString(e)
            Log2.log(config.component, 3, e.message, e.stackTraceToString())
            resultCode = 404
        } catch (e: MalformedURLException) {
            android.util.Log.getStackTraceString(e)
            Log2.log(config.component, 4, e.message, e.stackTraceToString())
            resultCode = 405
        } catch (e: SSLHandshakeException) {
            android.util.Log.getStackTraceString(e)
            Log2.log(config.component, 5, e.message, e.stackTraceToString())
            resultCode = 406
        } catch (e: SocketTimeoutException) {
            Log2.log(config.component, 6, e.message, e.stackTraceToString())
            resultCode = 407
        } catch (e: IOException) {
            // This handler must stay after FileNotFoundException, MalformedURLException,
            // SSLHandshakeException and SocketTimeoutException, which are all IOException
            // subclasses and would otherwise never reach their own codes.
            Log2.log(config.component, 2, e.message, e.stackTraceToString())
            resultCode = 408
        } catch (e: NoSuchAlgorithmException) {
            Log2.log(config.component, 7, e.message, e.stackTraceToString())
        } catch (e: KeyManagementException) {
            Log2.log(config.component, 8, e.message, e.stackTraceToString())
        } catch (e: Exception) {
            android.util.Log.getStackTraceString(e)
            Log2.log(config.component, 1, e.message, e.stackTraceToString())
            resultCode = 499
        } finally {
            // Runs on success and on every caught failure, so the proxy chain is released once the
            // request ends either way.
            networkWatcher?.release(config.context)
        }
        return Pair2(resultCode, responseStream)
    }

    private fun getParams(params: List<Pair2<String, String>>): String {
        // Keys and values are URL-encoded separately: [("a","1 2"),("b","x&y")] becomes
        // "a=1+2&b=x%26y", and an empty list becomes "".
        return params.joinToString("&") {
            "${URLEncoder.encode(it.first, "UTF-8")}=${URLEncoder.encode(it.second, "UTF-8")}"
        }
    }

    // Get the socket factory trusting the certificates embedded in the app's assets, built once.
    private fun embeddedSocketFactory(context: Context): SSLSocketFactory {
        // The factory is stored in TlsSocketHelper.socketFactory, so the asset scan below runs
        // only while that field is null.
        var socketFactory = TlsSocketHelper.socketFactory
        if (socketFactory == null) {
            // Load embedded certificate from assets.
            val assetManager = context.assets
            var certificateNames: Array<String>?
            try {
                certificateNames = assetManager.list("")
            } catch (e: IOException) {
                e.message
                certificateNames = null
            }
            if (certificateNames != null) {
                for (certName in certificateNames) {
                    val nameSplit = certName.split("\\.".toRegex()).toTypedArray()
                    // Accepts only names whose last dot-separated part is exactly "crt":
                    // "root.ca.crt" matches, while "crt" and "x.CRT" do not.
                    if (nameSplit.size > 1 && nameSplit[nameSplit.size - 1] == "crt") {
                        try {
                            val certificateFactory = CertificateFactory.getInstance("X.509")
                            val asset = assetManager.open(certName)
                            val cert = certificateFactory.generateCertificate(asset) as X509Certificate
                            cert.subjectDN.toString()
                            asset.close()
                            // Loaded certificates are appended to the shared
                            // TlsSocketHelper.trustedCerts list.
                            TlsSocketHelper.trustedCerts.add(cert)
                        } catch (e: Exception) {
                            // A certificate that cannot be read is skipped, and the scan continues
                            // with the next asset.
                            e.message
                        }
                    }
                }
            }
            // The factory is built even when no certificate was loaded, using whatever
            // trustedCerts already holds.
            TlsSocketHelper.createSocketFactory(TlsSocketHelper.trustedCerts).also {
                socketFactory = it
                TlsSocketHelper.socketFactory = it
            }
        }
        return socketFactory!!
    }

    /**
     * When no sslSocketFactory is passed, the default is evaluated while the config is being
     * constructed, so the first config may trigger the asset scan.
     */
    class RequestConfig(
        val context: Context,
        val logTag: String,
        val component: LogCategory,
        val dynamicIps: List<String>,
        val fallbackIps: List<String>,
        val path: String,
        val params: List<Pair2<String, String>>,
        val sslSocketFactory: SSLSocketFactory = embeddedSocketFactory(context),
        baseUserAgent: String,
    ) {
        val userAgent = System.getProperty("http.agent", "UnknownUserAgent")?.run {
            // The system agent is expected to end with ")", which is dropped and re-closed after
            // the extra fields: "Dalvik/2.1.0 (Linux; Android 13)" becomes "Dalvik/2.1.0 (Linux;
            // Android 13; base; id; v1.2)".
            val existingProps = substring(0, length - 1)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val deviceId = PrefKeys.get(prefs, PrefKeys.deviceIdKey) as String
            val version = TlsHelper.version(context)
            "$existingProps; $baseUserAgent; $deviceId; v$version)"
        } ?: ""
        val clientId = EndpointConfig.getInstance(context).webHostname
        /**
         * Read once when the config is built, so a preference change affects only configs created
         * afterwards.
         */
        val proxyEnabled = PrefKeys.get(
            PreferenceManager.getDefaultSharedPreferences(context),
            PrefKeys.PROXY
        ) as Boolean
    }
}
