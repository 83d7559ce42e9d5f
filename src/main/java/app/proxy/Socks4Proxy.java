/*
 * A SOCKS4 proxy with an empty user id. Its connect runs Socks4ConnectTask on a single-thread
 * executor and waits at most timeout milliseconds. Expiry cancels the task, and interruption is
 * reported with status 400. The executor is shut down whether connect returns or throws.
 */
package app.proxy;

import android.content.Context;

import app.core.ProxyBase;

import app.errors.ProxyErrorType;
import app.errors.ProxyException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Socks4Proxy extends ProxyBase {
    public Socket proxySocket;
    public final String userId;

    public Socks4Proxy(InetSocketAddress proxyAddress) {
    	this.proxyAddress = proxyAddress;
        userId = "";
    }

    @Override
    public void connect(InetSocketAddress connectAddress, InetSocketAddress targetAddress, Context context) throws ProxyException {
        this.connectAddress = connectAddress;
        this.targetAddress = targetAddress;
        ExecutorService submit = Executors.newSingleThreadExecutor();
        // connectAddress is the proxy to dial and targetAddress is the host requested through it,
        // in the order the task's constructor expects.
        Future register = submit.submit(new Socks4ConnectTask(this, connectAddress, targetAddress));
        try {
            register.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            register.cancel(true);
            submit.shutdownNow();
            throw new ProxyException("Timeout occurred");
        } catch (ExecutionException e) {
            submit.shutdownNow();
            // The whole ExecutionException is wrapped here, not its cause, so the task's own
            // exception sits one level deeper than in HttpProxy.
            throw new ProxyException(e);
        } catch (InterruptedException e) {
            submit.shutdownNow();
            String message = e.getMessage();
            ProxyErrorType error = ProxyErrorType.UNSPECIFIED;
            throw new ProxyException(message, 400);
        }
        submit.shutdownNow();
    }
}
