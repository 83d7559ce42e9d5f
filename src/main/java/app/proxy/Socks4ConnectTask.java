/*
 * Performs a SOCKS4 CONNECT through a proxy. It builds the request from the target's IPv4 address,
 * the target port and the proxy's user id, sends it on a new socket, reads the 8-byte reply and
 * maps the status byte to success or a ProxyException. On success the control socket itself
 * becomes the proxy's data socket, because SOCKS4 relays traffic over the same connection.
 */
package app.proxy;

import app.errors.ProxyErrorType;
import app.errors.ProxyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class Socks4ConnectTask implements Callable {

    public final Socks4Proxy proxy;
    public final InetSocketAddress proxyAddress;
    public final InetSocketAddress targetAddress;

    public Socks4ConnectTask(Socks4Proxy socks, InetSocketAddress proxyAddress, InetSocketAddress targetAddress) {
        this.proxy = socks;
        this.proxyAddress = proxyAddress;
        this.targetAddress = targetAddress;
    }

    @Override
    public final Object call() throws Exception {
        Socks4Proxy socks4Proxy = this.proxy;
        InetSocketAddress connectTo = this.proxyAddress;
        InetSocketAddress target = this.targetAddress;
        Objects.requireNonNull(socks4Proxy);
        // The first 4 bytes of the raw address fill the address field, so the target must be a
        // resolved IPv4 address.
        byte[] address = target.getAddress().getAddress();
        // SOCKS4 CONNECT request: version, command, port, IPv4 address, user id, terminating zero
        byte[] request = new byte[socks4Proxy.userId.length() + 10];
        request[0] = 4;
        request[1] = 1;
        // The port is sent in network byte order; for 8080 (0x1F90), the high byte is 0x1F and the
        // low byte is 0x90.
        request[2] = Integer.valueOf((target.getPort() & 65280) >> 8).byteValue();
        request[3] = Integer.valueOf(target.getPort() & 255).byteValue();
        System.arraycopy(address, 0, request, 4, 4);
        System.arraycopy(socks4Proxy.userId.getBytes(), 0, request, 8, socks4Proxy.userId.getBytes().length);
        // With an empty user id the request is 9 bytes: 04 01, two port bytes, four address bytes
        // and the terminating zero. This matches the length the write below sends.
        request[socks4Proxy.userId.length() + 9] = 0;
        byte[] reply = new byte[8];

        OutputStream os;
        InputStream is;
        int read;
        try {
            socks4Proxy.proxySocket = new Socket();
            socks4Proxy.proxySocket.connect(connectTo);
            os = socks4Proxy.proxySocket.getOutputStream();
            is = socks4Proxy.proxySocket.getInputStream();

            os.write(request, 0, socks4Proxy.userId.getBytes().length + 9);

            read = is.read(reply, 0, 8);
        } catch (IOException e) {
            throw new ProxyException("SOCKS4 connecting to socket failed");
        }
        // The first reply byte is the reply version and is accepted as 0 or 4; a read of -1 means
        // the proxy closed without answering.
        if (read == -1 || (reply[0] != 0 && reply[0] != 4)) {
            throw new ProxyException("SOCKS4 response not received");
        }

        ProxyException error = null;
        // Status 90 grants the request, 91 to 93 are the protocol's rejection codes, and any other
        // value is reported as unknown.
        switch (reply[1]) {
            case 90: {
                break;
            }

            case 91: {
                error = new ProxyException("SOCKS4 request failed or rejected");
                break;
            }

            case 92: {
                error = new ProxyException("SOCKS4 request rejected because SOCKS server cannot connect to identd on the client");
                break;
            }

            case 93: {
                error = new ProxyException("SOCKS4 request rejected because the client program and identd report different user-ids.");
                break;
            }

            default: {
                error = new ProxyException("SOCKS4 unknown error");
                break;
            }
        }

        // A null error means status 90, so the socket that carried the handshake is published as
        // the data socket.
        if (error == null) {
            Socket socket = socks4Proxy.proxySocket;
            socks4Proxy.socket = socket;

            if (socket == null || !socket.isConnected()) {
                ProxyErrorType errorType = ProxyErrorType.UNSPECIFIED;
                throw new ProxyException("Socks4 Failed to create connected socket", 400);
            } else {
                return true;
            }
        }

        // On failure the streams and socket are closed with errors swallowed, so the
        // status-specific exception is the one thrown.
        try {
            os.close();
            is.close();
            socks4Proxy.proxySocket.close();
        } catch (IOException e) {}

        throw error;
    }
}
