/*
 * Runs one of three proxy handshakes on a worker thread, chosen by kind, and leaves the connected
 * socket on the proxy object passed in. The meaning of address and argument depends on the kind.
 * For HTTP CONNECT, address is the target and argument is the proxy address; for SOCKS5, address
 * is the proxy and argument is the target; for the session handshake, address is the server and
 * argument is a Context. Failures surface as ProxyException or ProxySetupException, which the
 * executor wraps for the caller waiting on the Future.
 */
package app.proxy;

import android.content.Context;
import android.util.Base64;

import app.core.ProxyBase;

import app.errors.ProxyErrorType;
import app.errors.ProxyException;
import app.errors.ProxySetupException;

import app.jalteno.JalteNoSession;

import org.apache.hc.core5.http.ClassicHttpResponse;

import org.apache.hc.core5.http.config.Http1Config;

import org.apache.hc.core5.http.impl.io.DefaultBHttpClientConnection;

import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicHeader;

import org.apache.hc.core5.net.URIAuthority;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.Callable;

// kind 0: HTTP CONNECT, kind 1: SOCKS5, any other kind: obfuscated proxy handshake.
public final class ProxyConnectTask implements Callable {
    public final int kind;
    /**
     * The field is typed only as Object; each branch casts it to the proxy class it expects, so a
     * kind that does not match the object passed in throws ClassCastException.
     */
    public final Object proxy;
    public final InetSocketAddress address;
    public final Object argument;

    public ProxyConnectTask(ProxyBase proxyBase, InetSocketAddress address, Object argument, int kind) {
        this.kind = kind;
        this.proxy = proxyBase;
        this.address = address;
        this.argument = argument;
    }

    @Override
    public final Object call() throws Exception {
        switch (kind) {
            // Covers every kind other than 0 and 1. The proxy must be an JalteNoSession and the
            // argument a Context.
            default: {
                final JalteNoSession jalteNoSession = (JalteNoSession) this.proxy;
                final InetSocketAddress serverAddress = this.address;
                final Context context = (Context) this.argument;
                final Class<?>[] handlerClasses = JalteNoSession.handlerClasses;
                Objects.requireNonNull(jalteNoSession);
                try {
                    // This is a plain TCP socket. Its streams are stored on the session, so the
                    // session's handshake and key-exchange methods read and write through them.
                    jalteNoSession.socket = new Socket();
                    jalteNoSession.socket.connect(serverAddress);
                    jalteNoSession.inputStream = jalteNoSession.socket.getInputStream();
                    jalteNoSession.outputStream = jalteNoSession.socket.getOutputStream();
                    jalteNoSession.performHandshake(context);
                    // These reads follow performHandshake in a fixed order: readKeyLength first,
                    // then exactly 16 nonce bytes. readFully blocks until all 16 bytes arrive, or
                    // throws EOFException if the stream ends first.
                    final BigInteger keyLength = jalteNoSession.readKeyLength();
                    final byte[] serverNonce = new byte[16];
                    new DataInputStream(jalteNoSession.inputStream).readFully(serverNonce);
                    // A new Diffie-Hellman key pair is generated for each call from the session's
                    // dhParams, so each connection derives its own shared secret.
                    final KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
                    generator.initialize(JalteNoSession.dhParams);
                    final KeyPair keyPair = generator.generateKeyPair();
                    final SecureRandom secureRandom = new SecureRandom();
                    final byte[] clientNonce = new byte[16];
                    // The client nonce is drawn from SecureRandom, sent alongside the public key,
                    // and then reused below to initialise the encryptor.
                    secureRandom.nextBytes(clientNonce);
                    jalteNoSession.sendPublicKey(keyPair.getPublic(), clientNonce);
                    // The 32-byte SHA-256 of the shared secret is split: bytes 0-15 with the client
                    // nonce key the sending side, bytes 16-31 with the server nonce the receiving
                    // side.
                    final byte[] sharedSecret = jalteNoSession.computeSharedSecret(keyPair, keyLength);
                    final byte[] key = MessageDigest.getInstance("SHA-256").digest(sharedSecret);
                    jalteNoSession.initEncryptor(key, clientNonce);
                    jalteNoSession.initDecryptor(key, serverNonce);
                    return null;
                }
                catch (GeneralSecurityException | IOException cause) {
                    throw new ProxySetupException(cause);
                }
            }
            case 1: {
                final Socks5Proxy socks5Proxy = (Socks5Proxy) this.proxy;
                final InetSocketAddress proxyAddress = this.address;
                final InetSocketAddress targetAddress = (InetSocketAddress) this.argument;
                final int mode = Socks5Proxy.mode;
                Objects.requireNonNull(socks5Proxy);
                // The greeting is laid out as version 5, then the method count, then the method
                // codes: 0 for no authentication and, when both credentials are set, 2 for
                // username/password in the next slot.
                final byte[] greeting = new byte[300];
                greeting[0] = 5;
                greeting[1] = socks5Proxy.methodCount;
                greeting[2] = 0;
                if (socks5Proxy.username != null && socks5Proxy.password != null) {
                    greeting[3] = 2;
                }
                final byte[] reply = new byte[8];
                int read;
                try {
                    socks5Proxy.proxySocket = new Socket();
                    socks5Proxy.proxySocket.connect(proxyAddress);
                    // methodCount + 2 bytes are written, covering the version byte, the count byte
                    // and methodCount method codes. With a count of 2 and credentials set, the
                    // bytes are 05 02 00 02.
                    socks5Proxy.proxySocket.getOutputStream().write(greeting, 0, socks5Proxy.methodCount + 2);
                    // The server answers with two bytes: its version, then the method it selected.
                    read = socks5Proxy.proxySocket.getInputStream().read(reply, 0, 2);
                } catch (IOException e) {
                    e.getMessage();
                    throw new ProxyException("SOCKS5: Proxy not detected");
                }
                // read returns -1 when the proxy closes before replying; that case is reported the
                // same way as an unrecognised reply.
                if (read == -1) {
                    throw new ProxyException("SOCKS5: Proxy not detected");
                }
                Socket tunnel;
                // The labelled block lets both success paths, with and without authentication,
                // reach the shared code that stores the tunnel. Every failure inside the block
                // throws instead.
                connected: {
                    // A reply of 05 00 means no authentication is needed and skips to openTunnel,
                    // and 05 02 asks for username/password. Any other pair is rejected.
                    if (reply[0] != 5 || reply[1] != 0) {
                        if (reply[0] != 5 || reply[1] != 2) {
                            throw new ProxyException("SOCKS5: Proxy not detected");
                        }
                        // Username/password sub-negotiation
                        final byte[] authRequest = new byte[1024];
                        final byte[] authReply = new byte[2];
                        // Both lengths count the bytes in the platform-default encoding, the same
                        // bytes that are copied into the request below.
                        final byte usernameLength = (byte) socks5Proxy.username.getBytes().length;
                        final byte passwordLength = (byte) socks5Proxy.password.getBytes().length;
                        authRequest[0] = 1;
                        authRequest[1] = usernameLength;
                        System.arraycopy(socks5Proxy.username.getBytes(), 0, authRequest, 2, usernameLength);
                        authRequest[usernameLength + 2] = passwordLength;
                        final byte[] passwordBytes = socks5Proxy.password.getBytes();
                        final int passwordOffset = usernameLength + 3;
                        System.arraycopy(passwordBytes, 0, authRequest, passwordOffset, passwordLength);
                        OutputStream outputStream;
                        InputStream inputStream;
                        int authRead;
                        try {
                            outputStream = socks5Proxy.proxySocket.getOutputStream();
                            inputStream = socks5Proxy.proxySocket.getInputStream();
                            // passwordOffset + passwordLength is the full message length; in the
                            // example above, 4 + 2 gives 6.
                            outputStream.write(authRequest, 0, passwordOffset + passwordLength);
                            authRead = inputStream.read(authReply, 0, 2);
                        } catch (IOException e) {
                            final String s = "SOCK5 - IOException: " + e;
                            throw new ProxyException(s);
                        }
                        ProxyException proxyException;
                        if (authRead > -1) {
                            // The second reply byte is the status. 0 accepts and proceeds to
                            // openTunnel; the nonzero codes are mapped to messages, and codes 1
                            // and 5 carry status 407.
                            switch (authReply[1]) {
                                case 0:
                                    tunnel = socks5Proxy.openTunnel(targetAddress);
                                    break connected;
                                case 1: {
                                    ProxyErrorType errorType = ProxyErrorType.AUTH_ERROR;
                                    proxyException = new ProxyException("SOCKS5 general SOCKS server failure", 407);
                                    break;
                                }
                                case 2:
                                    proxyException = new ProxyException("SOCKS5 connection not allowed by ruleset");
                                    break;
                                case 3:
                                    proxyException = new ProxyException("SOCKS5 Network unreachable");
                                    break;
                                case 4:
                                    proxyException = new ProxyException("SOCKS5 Host unreachable");
                                    break;
                                case 5: {
                                    ProxyErrorType errorType = ProxyErrorType.AUTH_ERROR;
                                    proxyException = new ProxyException("SOCKS5 Connection refused", 407);
                                    break;
                                }
                                case 6:
                                    proxyException = new ProxyException("SOCKS5 TTL expired");
                                    break;
                                case 7:
                                    proxyException = new ProxyException("SOCKS5 Command not supported");
                                    break;
                                case 8:
                                    proxyException = new ProxyException("SOCKS5 Address type not supported");
                                    break;
                                default:
                                    proxyException = new ProxyException("SOCKS5 unknown proxy response");
                                    break;
                            }
                        } else {
                            // A stream that ends before any status byte arrives is treated as a
                            // general failure with status 407.
                            ProxyErrorType errorType = ProxyErrorType.AUTH_ERROR;
                            proxyException = new ProxyException("SOCKS5 general SOCKS server failure", 407);
                        }
                        // On failure the socket and both streams are closed before the exception
                        // is thrown. Close errors are ignored, so they cannot replace the
                        // status-specific exception.
                        try {
                            socks5Proxy.proxySocket.close();
                            outputStream.close();
                            inputStream.close();
                        }
                        catch (IOException ex2) {
                            ex2.getMessage();
                        }
                        throw proxyException;
                    }
                    tunnel = socks5Proxy.openTunnel(targetAddress);
                }
                // The socket returned by openTunnel becomes the proxy's data socket, while the
                // check below is made on the control connection proxySocket.
                socks5Proxy.socket = tunnel;
                final Socket proxySocket = socks5Proxy.proxySocket;
                if (proxySocket == null || !proxySocket.isConnected()) {
                    ProxyErrorType errorType = ProxyErrorType.UNSPECIFIED;
                    throw new ProxyException("Socks5 Failed to create connected socket", 400);
                }
                return Boolean.TRUE;
            }
            case 0: {
                final HttpProxy httpProxy = (HttpProxy) this.proxy;
                final InetSocketAddress targetAddress = this.address;
                final InetSocketAddress proxyAddress = (InetSocketAddress) this.argument;
                Objects.requireNonNull(httpProxy);
                // As in the TLS variant, the CONNECT authority is the target's literal IP and
                // port, so the target must be resolved.
                final String hostPort = new URIAuthority(targetAddress.getAddress().getHostAddress(), targetAddress.getPort()).toString();
                BasicClassicHttpRequest httpRequest = new BasicClassicHttpRequest("CONNECT", hostPort);
                // Basic credentials are added only when both fields are non-empty; their encoding
                // is the same as in HttpsConnectTask.
                if (!httpProxy.username.equals("") && !httpProxy.password.equals("")) {
                    final byte[] encoded = Base64.encode((httpProxy.username + ":" + httpProxy.password).getBytes(), Base64.NO_WRAP);
                    httpRequest.addHeader(new BasicHeader("Proxy-Authorization", "Basic " + new String(encoded)));
                }
                final DefaultBHttpClientConnection httpClientTunnel = new DefaultBHttpClientConnection(Http1Config.DEFAULT);
                httpProxy.socket = new Socket();
                httpProxy.socket.connect(proxyAddress);
                final Socket socket = httpProxy.socket;
                // The tunnel writes through this socket, so it must be bound before sendRequestHeader.
                httpClientTunnel.bind(socket);
                httpClientTunnel.sendRequestHeader(httpRequest);
                httpClientTunnel.flush();
                final ClassicHttpResponse httpResponse = httpClientTunnel.receiveResponseHeader();
                // Only 200 counts as success. Any other status, such as 407 for missing
                // credentials, is raised with that code.
                if (httpResponse.getCode() != 200) {
                    httpResponse.getCode();
                    final String message = "Server Responded with failing response: " + httpResponse.getCode();
                    throw new ProxyException(message, httpResponse.getCode());
                }
                // This branch returns null rather than Boolean.TRUE. HttpProxy.connect discards
                // the value, so only the absence of an exception signals success.
                return null;
            }
        }
    }
}
