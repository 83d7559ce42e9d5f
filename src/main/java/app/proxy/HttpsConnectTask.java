/*
 * Performs the CONNECT handshake of an HttpsProxy over TLS. It opens an SSL socket to the proxy
 * with hostname checking turned on, sends a CONNECT request naming the target's IP address and
 * port, adds Basic credentials when both are set, and reads the response header. The socket is
 * stored on the proxy so that, after a 200 reply, the caller can use it as the tunnel. Any other
 * status is raised as a ProxyException carrying that code.
 */
package app.proxy;

import android.util.Base64;

import app.errors.ProxyErrorType;
import app.errors.ProxyException;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;

import org.apache.hc.core5.http.config.Http1Config;

import org.apache.hc.core5.http.impl.io.DefaultBHttpClientConnection;

import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicHeader;

import org.apache.hc.core5.net.URIAuthority;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class HttpsConnectTask implements Callable {
    public final HttpProxy.HttpsProxy proxy;
    public final InetSocketAddress targetAddress;
    public final InetSocketAddress proxyAddress;

    public HttpsConnectTask(HttpProxy.HttpsProxy proxy, InetSocketAddress targetAddress, InetSocketAddress proxyAddress) {
        this.proxy = proxy;
        this.targetAddress = targetAddress;
        this.proxyAddress = proxyAddress;
    }

    @Override
    public final Object call() throws HttpException, ProxyException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        HttpProxy.HttpsProxy httpsProxy = this.proxy;
        InetSocketAddress target = this.targetAddress;
        InetSocketAddress connectTo = this.proxyAddress;

        Objects.requireNonNull(httpsProxy);
        String hostPort = new URIAuthority(target.getAddress().getHostAddress(), target.getPort()).toString();
        BasicClassicHttpRequest httpRequest = new BasicClassicHttpRequest("CONNECT", hostPort);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        httpsProxy.socket = socketFactory.createSocket();
        // The proxy's certificate must also name the host the proxy is reached by.
        SSLParameters parameters = ((SSLSocket) httpsProxy.socket).getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) httpsProxy.socket).setSSLParameters(parameters);
        httpsProxy.socket.connect(connectTo);

        // Credentials are sent only when both fields are non-empty, and both fields must be
        // non-null for these checks to run.
        if (!httpsProxy.username.equals("") && !httpsProxy.password.equals("")) {
            // For username u and password p, the Base64 of u:p is dTpw, giving the header value
            // Basic dTpw. NO_WRAP keeps the value on one line, as a header requires.
            byte[] encoded = Base64.encode((httpsProxy.username + ":" + httpsProxy.password).getBytes(), Base64.NO_WRAP);
            String credentials = "Basic " + new String(encoded);
            httpRequest.addHeader(new BasicHeader("Proxy-Authorization", credentials));
        }

        DefaultBHttpClientConnection httpClientTunnel;
        try {
            httpClientTunnel = new DefaultBHttpClientConnection(Http1Config.DEFAULT);
            Socket socket = httpsProxy.socket;
            httpClientTunnel.bind(socket);
            httpClientTunnel.sendRequestHeader(httpRequest);
        } catch (SSLHandshakeException e) {
            String message = e.getMessage();
            ProxyErrorType errorType = ProxyErrorType.UNSPECIFIED;
            throw new ProxyException(message, 400);
        }
        httpClientTunnel.flush();
        // Only the status line and headers are parsed here; no response body is read.
        ClassicHttpResponse httpResponse = httpClientTunnel.receiveResponseHeader();
        // Only 200 counts as success. Any other code, such as 407 when the proxy demands
        // credentials, becomes the exception's status.
        if (httpResponse.getCode() != 200) {
            httpResponse.getCode();
            String message = new StringBuilder("Server Responded with failing response: ")
                    .append(httpResponse.getCode()).toString();
            throw new ProxyException(message, httpResponse.getCode());
        }
        return Boolean.TRUE;
    }
}
