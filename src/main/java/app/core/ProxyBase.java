package app.core;

import android.content.Context;

import app.errors.ProxyException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import transport.ObfsProxyRelayBase;

/**
 * One hop of a proxy chain. connect() dials connectAddress (the hop's own server, or the local end of
 * the hop before it) and asks the hop to open a tunnel to targetAddress; the tunnel is then socket.
 */
public abstract class ProxyBase {
    /** The hop's server. */
    public InetSocketAddress proxyAddress;
    public InetSocketAddress connectAddress;
    public InetSocketAddress targetAddress;
    public Socket socket;
    /** Bound on connect(), in milliseconds. */
    public int timeout = 10000;
    /** Loopback listener whose one accepted connection is relayed through this hop. */
    public ServerSocket serverSocket;
    /** Set by hops that relay through their own framing (the obfuscated bridge). */
    public ObfsProxyRelayBase relay;

    public abstract void connect(InetSocketAddress connectAddress, InetSocketAddress targetAddress, Context context) throws ProxyException;

    /** Connects to connectAddress, opens the tunnel to targetAddress and starts the relay. */
    public void open(Context context) throws ProxyException {
        connect(connectAddress, targetAddress, context);
        initTransport(context, true);
    }

    /** Starts relaying the connection accepted on serverSocket through the tunnel, unchanged. */
    public void initTransport(Context context, boolean initFromClientSide) {
        try {
            relay = new ObfsProxyRelayBase(serverSocket, socket.getInputStream(), socket.getOutputStream(), initFromClientSide);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        relay.startRelay(context);
    }
}
