/*
 * Checks TlsHelper's hostname verifier against a real TLS session, and RegionMapParser's parsing
 * of the stored name map. The handshake helper loads a PKCS12 key store from test resources and
 * runs a loopback TLS server on a background thread. Its client trusts any certificate, so only
 * the hostname check decides the verifier results. The verifier test replaces the process-wide
 * default HttpsURLConnection verifier and puts the JVM default back in finally, so later tests in
 * the same process are not affected.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class TlsHelperTest {

    /**
     * A loopback TLS server shows a self-signed certificate for web.example.test: requests go to
     * the IP address, and the check accepts the certificate only for the given web hostname.
     */
    @Test
    public void hostnameVerifierChecksCertificateAgainstWebHostname() throws Exception {
        // The JVM's default verifier refuses every host; a device's default is this one.
        HostnameVerifier jvmDefault = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        try {
            SSLSession session = handshake();
            // The request goes to the IP, yet the check passes because the given web hostname
            // matches the certificate; with the same session, a different web hostname fails.
            assertTrue(TlsHelper.hostnameVerifier("web.example.test").verify("127.0.0.1", session));
            assertFalse(TlsHelper.hostnameVerifier("other.example.test").verify("127.0.0.1", session));
            // without a web hostname the request's own host (an IP) is checked
            assertFalse(TlsHelper.hostnameVerifier(null).verify("127.0.0.1", session));
            // An empty web hostname is not checked as a name: the request's own host decides, and
            // here that host matches the certificate.
            assertTrue(TlsHelper.hostnameVerifier("").verify("web.example.test", session));
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(jvmDefault);
        }
    }

    /** The stored display-name map reads back; null and empty give an empty map. */
    @Test
    public void regionMapParser() {
        // Entries are comma-separated key=value pairs, so this string gives 2 entries, and "de"
        // maps to the text after its equals sign.
        HashMap<String, String> map = RegionMapParser.parse("en=Germany,de=Deutschland");
        assertEquals(2, map.size());
        assertEquals("Deutschland", map.get("de"));
        assertTrue(RegionMapParser.parse(null).isEmpty());
        assertTrue(RegionMapParser.parse("").isEmpty());
    }

    /**
     * Returns the client side of a completed handshake, so the session holds the server's
     * certificate chain for the verifier to check.
     */
    private static SSLSession handshake() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The resource holds the server's key and certificate; the same password opens the store
        // and, below, its key.
        try (InputStream in = TlsHelperTest.class.getResourceAsStream("/prefs/web-example-test.p12")) {
            store.load(in, "test".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "test".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        // This trust manager accepts any server chain, so the handshake succeeds with the
        // self-signed certificate and the hostname check is the only one under test.
        clientContext.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // Port 0 picks a free port, with a backlog of 1, bound to loopback only.
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepting runs on its own thread because the client handshake below blocks until the
            // server side takes part.
            Thread accept = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                    // Reading one byte holds the server socket open until the client closes; the
                    // read then ends with -1 or an exception.
                    s.getInputStream().read();
                } catch (Exception ignored) {
                    // the client closes after its handshake
                }
            });
            accept.start();
            try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                client.startHandshake();
                SSLSession session = client.getSession();
                // Throws if the peer was not verified, so a failed handshake shows up here and not
                // as a wrong verifier result.
                session.getPeerCertificates();
                return session;
            } finally {
                // Try-with-resources has already closed the client by now, which ends the server's
                // read; waiting up to 5 s keeps the server thread from outliving the test.
                accept.join(5000);
            }
        }
    }
}
