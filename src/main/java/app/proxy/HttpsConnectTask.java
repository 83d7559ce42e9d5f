package app.proxy;

import android.util.Base64;

import app.errors.ProxyErrorType;
import app.errors.ProxyException;

import app.http.HttpException;
import app.http.HttpResponse;

import app.httpconfig.HttpConfig;

import app.httpio.HttpClientTunnel;
import app.httpio.HttpConnection;

import app.httpmessage.HttpHeader;
import app.httpmessage.HttpRequest;

import app.util.Closer;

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
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends HTTP CONNECT over a TLS connection to the proxy, so the request and credentials travel
 * inside TLS.
 */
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
        String hostPort = target.getAddress().getHostAddress() + ":" + target.getPort();
        HttpRequest httpRequest = new HttpRequest("CONNECT", hostPort);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // The default factory uses the platform's trust settings. The socket is created
        // unconnected, and the TLS handshake runs on first I/O, which is why SSLHandshakeException
        // is caught around sendRequest.
        httpsProxy.socket = socketFactory.createSocket();
        httpsProxy.socket.connect(connectTo);

        // Credentials are sent only when both are non-empty strings.
        if (!httpsProxy.username.equals("") && !httpsProxy.password.equals("")) {
            byte[] encoded = Base64.encode((httpsProxy.username + ":" + httpsProxy.password).getBytes(), 0);
            String credentials = android.support.v4.media.a_2.e("Basic ", new String(encoded));
            httpRequest.headers.add(new HttpHeader("Proxy-Authorization", credentials));
        }

        HttpClientTunnel httpClientTunnel;
        try {
            httpClientTunnel = new HttpClientTunnel(HttpConfig.DEFAULT);
            Socket socket = httpsProxy.socket;
            Closer.requireNonNull(socket, "Socket");
            HttpConnection connection = new HttpConnection(socket);
            httpClientTunnel.connectionRef.set(connection);
            httpClientTunnel.sendRequest(httpRequest);
        } catch (SSLHandshakeException e) {
            String message = e.getMessage();
            ProxyErrorType errorType = ProxyErrorType.UNSPECIFIED;
            throw new ProxyException(message, 400);
        }
        httpClientTunnel.flush();
        HttpResponse httpResponse = httpClientTunnel.receiveResponse();
        // Any status other than 200 fails with that code. Success returns TRUE.
        if (httpResponse.getCode() != 200) {
            httpResponse.getCode();
            String message = android.support.v4.media.b_2.f("Server Responded with failing response: ")
                    .append(httpResponse.getCode()).toString();
            throw new ProxyException(message, httpResponse.getCode());
        }
        return Boolean.TRUE;
    }
}
