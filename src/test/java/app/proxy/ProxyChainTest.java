/*
 * Builds proxy chains through loopback proxy servers to a loopback echo server and checks that the
 * bytes come back unchanged. Before each test the platform's default SSLContext is swapped for one
 * that trusts the loopback certificate, so HTTPS proxies pass the certificate check; it is
 * restored afterwards. Each test also starts an echo thread, and its server socket is closed after
 * the test. The tests cover each saved proxy type read back through ProxyStore, a host-name
 * mismatch on an HTTPS proxy, and CONNECT to an IPv6 target. They also cover leftover threads
 * after failed connects, the 407 auth error, and a SOCKS5 hop followed by a bridge session with
 * and without padding.
 */
package app.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.core.ProxyBase;
import app.errors.ProxyErrorType;
import app.errors.ProxyException;
import app.jalteno.JalteNoSession;
import app.ovpn.download.TlsSocketHelper;
import app.proxy.user.ProxyStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import proxy.ProxyBuilder;
import stubs.LoopbackHttpsServer;
import stubs.proxy.BridgeServer;
import stubs.proxy.UpstreamProxyServer;

@RunWith(RobolectricTestRunner.class)
public class ProxyChainTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServerSocket echo;
    private SSLContext platform;

    @Before
    public void trustTheHttpsProxy() throws Exception {
        // The previous default is saved so the @After method can restore it; without that, later
        // tests would keep trusting the loopback certificate.
        platform = SSLContext.getDefault();
        SSLContext.setDefault(trustingLoopback());
    }

    @After
    public void restoreTheTrust() {
        SSLContext.setDefault(platform);
    }

    @Before
    public void startEcho() throws IOException {
        // The loopback server the requests are for: it sends back every byte it gets.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                // Connections are served one at a time: each client is echoed until it closes,
                // then the next one is accepted.
                try (Socket socket = echo.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    if (echo.isClosed()) {
                        return;
                    }
                }
            }
        });
        // As a daemon, a thread blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopEcho() throws IOException {
        echo.close();
    }

    private InetSocketAddress echoAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), echo.getLocalPort());
    }

    private void saveProxy(InetSocketAddress proxy, int type, String username, String password) {
        saveProxy("127.0.0.1", proxy, type, username, password);
    }

    private void saveProxy(String host, InetSocketAddress proxy, int type, String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("proxy_switch_activated", true)
                .putString("proxyDest", host)
                .putString("proxyPort", String.valueOf(proxy.getPort()))
                .putString("proxyUsername", username)
                .putString("proxyPassword", password)
                .putInt("proxyType", type)
                .commit();
    }

    // Sends data through the chain's local end and checks it comes back unchanged.
    private static void roundTrip(ProxyChain chain, byte[] data) throws IOException {
        try (Socket socket = new Socket()) {
            // The 5 s connect timeout and 10 s read timeout stop a broken chain from hanging the
            // test.
            socket.connect(chain.getLocalAddress(), 5000);
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(data);
            byte[] back = new byte[data.length];
            // readFully waits for exactly data.length bytes, since the echo may return them across
            // several reads.
            new DataInputStream(socket.getInputStream()).readFully(back);
            assertArrayEquals(data, back);
        }
    }

    // The device trusts the HTTPS proxy's certificate (the loopback one) as the platform's default.
    private static SSLContext trustingLoopback() throws Exception {
        // The PEM from LoopbackHttpsServer is parsed into the single certificate the new context
        // trusts.
        X509Certificate loopback = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(LoopbackHttpsServer.certificatePem().getBytes()));
        return TlsSocketHelper.createContext(Collections.singletonList(loopback));
    }

    @Test
    public void savedProxyOfEachKindCarriesARequestToTheServer() throws Exception {
        int[] types = {ProxyStore.TYPE_HTTP, ProxyStore.TYPE_HTTPS, ProxyStore.TYPE_SOCKS4, ProxyStore.TYPE_SOCKS5};
        for (int type : types) {
            // SOCKS4 gets an empty username and a server without credentials; the other types use
            // the user and secret pair.
            String user = type == ProxyStore.TYPE_SOCKS4 ? "" : "user";
            try (UpstreamProxyServer upstream = new UpstreamProxyServer(user.isEmpty() ? null : user, user.isEmpty() ? null : "secret")) {
                // HTTPS gets a server socket from the loopback TLS context and the other types a
                // plain one; start returns the address whose port is saved.
                saveProxy(type == ProxyStore.TYPE_HTTPS
                        ? upstream.start(LoopbackHttpsServer.serverContext().getServerSocketFactory())
                        : upstream.start(), type, user, "secret");
                ProxyBuilder builder = new ProxyBuilder();
                builder.setAddress(echoAddress());
                builder.getProxies().add(new ProxyStore().load(context));
                ProxyChain chain = builder.build(context);
                roundTrip(chain, ("GET / HTTP/1.1 via type " + type + "\r\n\r\n").getBytes());
                // release closes the chain, and getClosed then reports that.
                chain.release(context);
                assertTrue(chain.getClosed());
            }
        }
    }

    @Test
    public void httpsProxyWhoseCertificateNamesAnotherHostIsRefused() throws Exception {
        // The loopback certificate is trusted but names 127.0.0.1 alone, not "localhost".
        try (UpstreamProxyServer upstream = new UpstreamProxyServer(null, null)) {
            // localhost reaches the loopback server, so the socket connects, but the handshake
            // fails because the name does not match the certificate.
            saveProxy("localhost", upstream.start(LoopbackHttpsServer.serverContext().getServerSocketFactory()),
                    ProxyStore.TYPE_HTTPS, "", "");
            ProxyBuilder builder = new ProxyBuilder();
            builder.setAddress(echoAddress());
            builder.getProxies().add(new ProxyStore().load(context));
            builder.build(context);
            fail("connected to a proxy whose certificate is for another host");
        } catch (ProxyException e) {
            // The handshake failure is wrapped as the ProxyException's cause, and the cause's text
            // becomes the assertion message.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SSLHandshakeException);
        }
    }

    @Test
    public void connectNamesAnIpv6TargetInBrackets() throws Exception {
        // Nothing listens at the target: the proxy that reads the request answers 502, not 400.
        InetSocketAddress target = new InetSocketAddress(InetAddress.getByName("::1"), closedPort());
        try (UpstreamProxyServer http = new UpstreamProxyServer(null, null);
             UpstreamProxyServer https = new UpstreamProxyServer(null, null)) {
            int httpsPort = https.start(LoopbackHttpsServer.serverContext().getServerSocketFactory()).getPort();
            // The HTTPS proxy is addressed by IP because its certificate names only 127.0.0.1.
            ProxyBase[] proxies = {new HttpProxy(http.start(), "", ""),
                    new HttpProxy.HttpsProxy(new InetSocketAddress("127.0.0.1", httpsPort), "", "")};
            for (ProxyBase proxy : proxies) {
                try {
                    // connect is called on the proxy directly, with its own address and the
                    // target, without building a chain.
                    proxy.connect(proxy.proxyAddress, target, context);
                    fail("connected to a closed port");
                } catch (ProxyException e) {
                    // A 502 shows the proxy parsed the CONNECT request and then failed to reach
                    // the target; the class name tells which proxy failed the assertion.
                    assertEquals(proxy.getClass().getSimpleName(), 502, e.code);
                }
            }
        }
    }

    @Test
    public void failedConnectLeavesNoWorkerThread() throws Exception {
        InetSocketAddress closed = new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort());
        for (ProxyBase proxy : new ProxyBase[] {new Socks4Proxy(closed), new HttpProxy(closed, "", "")}) {
            // This snapshot of live threads lets threads started by the failing connect be told
            // apart from existing ones.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            try {
                proxy.connect(closed, echoAddress(), context);
                fail("connected to a closed port");
            } catch (ProxyException expected) {
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only new threads whose names begin with pool-, the default naming of executor
                // threads, are checked, and each gets 5 s to end.
                if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                    thread.join(5000);
                    assertFalse(proxy.getClass().getSimpleName() + " left " + thread.getName(), thread.isAlive());
                }
            }
        }
    }

    private static int closedPort() throws IOException {
        // The socket closes on return, so the port is free and connections to it are refused.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return gone.getLocalPort();
        }
    }

    @Test
    public void wrongCredentialsGiveTheAuthError() throws Exception {
        // A password longer than 57 bytes: a wrapped Base64 header would break the request.
        String password = "a-password-long-enough-to-need-more-than-one-base64-line-of-76-chars";
        try (UpstreamProxyServer upstream = new UpstreamProxyServer("user", password)) {
            InetSocketAddress address = upstream.start();
            // The right password must succeed first, so the failures below come from the wrong
            // password and not from the password's length.
            ProxyBase right = new HttpProxy(address, "user", password);
            ProxyBuilder ok = new ProxyBuilder();
            ok.getHops().add(right);
            ok.setTarget(echoAddress());
            roundTrip(ok.build(context), "ping".getBytes());
            // Both the HTTP and SOCKS5 proxies use the same server with a wrong password, and each
            // must give code 407 and AUTH_ERROR.
            for (ProxyBase wrong : new ProxyBase[] {new HttpProxy(address, "user", "nope"), new Socks5Proxy(address, "user", "nope")}) {
                ProxyBuilder builder = new ProxyBuilder();
                builder.getHops().add(wrong);
                builder.setTarget(echoAddress());
                try {
                    builder.build(context);
                    fail("connected with a wrong password");
                } catch (ProxyException e) {
                    assertEquals(407, e.code);
                    assertEquals(ProxyErrorType.AUTH_ERROR, e.getErrorType());
                }
            }
        }
    }

    @Test
    public void bridgeRelaysBothWaysPaddedAndUnpadded() throws Exception {
        byte[] small = "hello bridge".getBytes();
        byte[] large = new byte[3000];
        // A fixed seed makes the large payload the same on every run.
        new Random(7).nextBytes(large);
        for (boolean padded : new boolean[] {true, false}) {
            // The padding preference and the bridge server's padding flag are set to the same
            // value on each pass.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enableJalteNoPadding", padded).commit();
            try (BridgeServer bridge = new BridgeServer(echoAddress(), padded);
                 UpstreamProxyServer upstream = new UpstreamProxyServer(null, null)) {
                InetSocketAddress bridgeAddress = bridge.start();
                // As at connect time: the user's proxy first, then the bridge hop.
                ProxyBuilder builder = new ProxyBuilder();
                InetSocketAddress proxyAddress = upstream.start();
                builder.getHops().add(new Socks5Proxy(proxyAddress, "", ""));
                builder.getHops().add(new JalteNoSession(bridgeAddress));
                // The bytes read back below come from the echo address the bridge server was built
                // with, not from this target.
                builder.setTarget(new InetSocketAddress("127.0.0.1", 1111));
                builder.enabled = true;
                ProxyChain chain = builder.build(context);
                // The chain's remote end is its first hop, the SOCKS5 proxy, not the bridge.
                assertEquals(proxyAddress, chain.getRemoteAddress());
                try (Socket socket = new Socket()) {
                    socket.connect(chain.getLocalAddress(), 5000);
                    socket.setSoTimeout(10000);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Both payloads go over one connection in order, and each is read back in full
                    // before the next is sent.
                    for (byte[] data : new byte[][] {small, large}) {
                        socket.getOutputStream().write(data);
                        byte[] back = new byte[data.length];
                        in.readFully(back);
                        assertArrayEquals(data, back);
                    }
                }
                // stop ends the chain before the bridge and proxy servers are closed at the end of
                // the try.
                chain.stop(context);
            }
        }
    }
}
