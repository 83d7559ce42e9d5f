package app.proxy;

import android.content.Context;

import app.core.ProxyBase;

import app.errors.ProxyException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * A running chain of proxy hops. Each hop tunnels to the next hop's server (the last one to the
 * target) and relays one connection accepted on its own loopback listener; the next hop dials that
 * listener. A client connects to localAddress and talks to the target.
 */
public final class ProxyChain {
    public final List<ProxyBase> hops;
    public final InetSocketAddress target;
    public InetSocketAddress localAddress;
    private boolean stopped;

    public ProxyChain(List<ProxyBase> hops, InetSocketAddress target) {
        this.hops = new ArrayList<>(hops);
        this.target = target;
    }

    /** Opens every hop in order; on failure the hops opened so far are closed. */
    public void start(Context context) throws ProxyException {
        InetSocketAddress dial = null;
        try {
            for (int i = 0; i < hops.size(); i++) {
                ProxyBase hop = hops.get(i);
                hop.connectAddress = i == 0 ? hop.proxyAddress : dial;
                hop.targetAddress = i + 1 < hops.size() ? hops.get(i + 1).proxyAddress : target;
                hop.serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                hop.open(context);
                dial = new InetSocketAddress(InetAddress.getLoopbackAddress(), hop.serverSocket.getLocalPort());
            }
        } catch (IOException e) {
            stop(context);
            throw new ProxyException(e);
        } catch (ProxyException e) {
            stop(context);
            throw e;
        }
        localAddress = dial;
    }

    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    public InetSocketAddress getAddress() {
        return localAddress;
    }

    /** The first hop's server, which the traffic leaves this device for. */
    public InetSocketAddress getRemoteAddress() {
        return hops.get(0).proxyAddress;
    }

    /** True once stopped or once any hop's relay has ended. */
    public boolean getClosed() {
        if (stopped) {
            return true;
        }
        for (ProxyBase hop : hops) {
            if (hop.serverSocket == null || hop.serverSocket.isClosed()) {
                return true;
            }
        }
        return false;
    }

    public void stop(Context context) {
        stopped = true;
        for (ProxyBase hop : hops) {
            try {
                if (hop.relay != null) {
                    hop.relay.close();
                }
                if (hop.serverSocket != null) {
                    hop.serverSocket.close();
                }
                if (hop.socket != null) {
                    hop.socket.close();
                }
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public void release(Context context) {
        stop(context);
    }
}
