/*
 * getHops and getProxies return the same mutable list, and getTarget/getAddress with their setters
 * share one target field, so either name may be used. build checks enabled first, then needs at
 * least one hop and a target.
 */
package proxy;

import android.content.Context;

import app.core.ProxyBase;
import app.errors.ProxyException;
import app.proxy.ProxyChain;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Collects the hops (first hop first) and the target, then starts a ProxyChain. */
public final class ProxyBuilder {
    private final List<ProxyBase> hops = new ArrayList<>();
    private InetSocketAddress target;
    /** When false, build starts no chain and returns null. */
    public boolean enabled = true;

    public List<ProxyBase> getHops() {
        return hops;
    }

    public List<ProxyBase> getProxies() {
        return hops;
    }

    public InetSocketAddress getTarget() {
        return target;
    }

    public void setTarget(InetSocketAddress target) {
        this.target = target;
    }

    public InetSocketAddress getAddress() {
        return target;
    }

    public void setAddress(InetSocketAddress address) {
        this.target = address;
    }

    public ProxyChain build(Context context) throws ProxyException {
        if (!enabled) {
            return null;
        }
        // A disabled builder returns null before this check; an enabled one with no hops throws
        // even when a target is set.
        if (hops.isEmpty() || target == null) {
            throw new ProxyException("No proxy hop or no target");
        }
        ProxyChain chain = new ProxyChain(hops, target);
        // The chain is started here, so build returns a running chain.
        chain.start(context);
        return chain;
    }
}
