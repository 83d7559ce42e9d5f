/*
 * Carries one connection through a SOCKS5 proxy in two stages: connect runs ProxyConnectTask on
 * its own thread and waits at most timeout milliseconds, and openTunnel then writes the CONNECT
 * request on proxySocket and reads the reply. openTunnel needs proxySocket set and the greeting
 * finished beforehand, since it writes its request straight onto that socket.
 */
package app.proxy;

import android.content.Context;

import app.core.ProxyBase;

import app.errors.ProxyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * SOCKS5 proxy (RFC 1928), with username/password login (RFC 1929) when both are given.
 * ProxyConnectTask kind 1 sends the greeting and the login, then openTunnel sends the request.
 */
public class Socks5Proxy extends ProxyBase {
    /** The request's command: 1 is CONNECT. */
    public static int mode = 1;
    public final byte methodCount;
    public final String username;
    public final String password;
    public Socket proxySocket;

    public Socks5Proxy(InetSocketAddress proxyAddress, String username, String password) {
        this.proxyAddress = proxyAddress;
        // A login is kept only when both parts are non-null and non-empty; otherwise both are
        // dropped and methodCount is 1.
        boolean login = username != null && password != null && !username.isEmpty() && !password.isEmpty();
        this.username = login ? username : null;
        this.password = login ? password : null;
        this.methodCount = (byte) (login ? 2 : 1);
    }

    @Override
    public void connect(InetSocketAddress connectAddress, InetSocketAddress targetAddress, Context context) throws ProxyException {
        this.connectAddress = connectAddress;
        this.targetAddress = targetAddress;
        // A fresh single-thread executor per call lets the handshake be bounded by the timeout,
        // and shutdownNow in finally stops that thread however the wait ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Kind 1 takes the proxy as address and the target as argument.
        Future<?> submit = executor.submit(new ProxyConnectTask(this, connectAddress, targetAddress, 1));
        try {
            submit.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new ProxyException(e.getCause());
        } catch (TimeoutException e) {
            // cancel(true) interrupts the handshake thread so it doesn't go on running after the
            // 408 is thrown.
            submit.cancel(true);
            throw new ProxyException("Timeout occurred", 408);
        } catch (InterruptedException e) {
            throw new ProxyException("Thread was interrupted");
        } finally {
            executor.shutdownNow();
        }
    }

    /** Sends the CONNECT request on proxySocket; the socket is the tunnel once the proxy grants it. */
    public Socket openTunnel(InetSocketAddress target) throws ProxyException {
        try {
            OutputStream out = proxySocket.getOutputStream();
            InputStream in = proxySocket.getInputStream();
            byte[] request;
            if (target.isUnresolved()) {
                byte[] host = target.getHostString().getBytes(StandardCharsets.US_ASCII);
                // Domain form: four header bytes, a length byte, the name and two port bytes, so
                // an 11-byte name gives an 18-byte request.
                request = new byte[7 + host.length];
                request[3] = 3;
                request[4] = (byte) host.length;
                System.arraycopy(host, 0, request, 5, host.length);
            } else {
                byte[] address = target.getAddress().getAddress();
                // Address form: four header bytes, the raw address and two port bytes, so 10 bytes
                // for IPv4 and 22 for IPv6.
                request = new byte[6 + address.length];
                request[3] = (byte) (target.getAddress() instanceof Inet4Address ? 1 : 4);
                System.arraycopy(address, 0, request, 4, address.length);
            }
            // request[2], the reserved byte, stays 0.
            request[0] = 5;
            request[1] = (byte) mode;
            // The port goes in network byte order: 443 gives 0x01 then 0xBB.
            request[request.length - 2] = (byte) (target.getPort() >> 8);
            request[request.length - 1] = (byte) target.getPort();
            out.write(request);
            out.flush();
            // Reply: version, status, reserved, address type, bound address, bound port.
            byte[] head = new byte[5];
            // head[4] is the first byte of the bound address, which for a domain is its length
            // byte.
            streams.StreamUtils.readFully(in, head, 0, 5);
            if (head[0] != 5) {
                throw new ProxyException("SOCKS5: Proxy not detected");
            }
            if (head[1] != 0) {
                throw new ProxyException("SOCKS5 connect refused with status " + head[1]);
            }
            // The bytes still to read: IPv4 leaves 3 address bytes plus 2 port bytes, which is 5;
            // IPv6 leaves 17; a domain of length n leaves n plus 2.
            int rest = head[3] == 1 ? 4 - 1 + 2 : head[3] == 4 ? 16 - 1 + 2 : (head[4] & 0xFF) + 2;
            streams.StreamUtils.readFully(in, new byte[rest], 0, rest);
            // The bound address is read and discarded; from here the same socket carries the
            // target's data.
            return proxySocket;
        } catch (IOException e) {
            throw new ProxyException("SOCKS5 - IOException: " + e);
        }
    }
}
