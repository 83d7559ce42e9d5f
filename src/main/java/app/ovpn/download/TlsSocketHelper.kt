package app.ovpn.download

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * TLS socket factories that trust only the certificates given (pinning). PostRequest keeps the one
 * built from the app's embedded certificates (the .crt files of its assets) here.
 */
object TlsSocketHelper {
    @JvmStatic
    var socketFactory: SSLSocketFactory? = null

    @JvmStatic
    val trustedCerts = ArrayList<X509Certificate>()

    /** A factory whose connections accept a server only if its chain ends in one of [certs]. */
    @JvmStatic
    fun createSocketFactory(certs: List<X509Certificate>): SSLSocketFactory = createContext(certs).socketFactory

    /** A TLS context that trusts only [certs]. */
    @JvmStatic
    fun createContext(certs: List<X509Certificate>): SSLContext {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        certs.forEachIndexed { i, cert -> keyStore.setCertificateEntry("cert$i", cert) }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagerFactory.trustManagers, null)
        return sslContext
    }
}
