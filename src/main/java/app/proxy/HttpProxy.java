/*
 * Proxy types that open a tunnel through an HTTP proxy, over plain TCP or, in the nested class,
 * over TLS. Each connect records both addresses, runs the handshake task on its own single-thread
 * executor and blocks for at most timeout milliseconds. A task failure is rethrown as a
 * ProxyException carrying its cause, expiry cancels the task and reports code 408, and
 * interruption gets its own message. The executor is shut down on the success path and on every
 * catch path.
 */
package app.proxy;

import android.content.Context;

import app.core.ProxyBase;

import app.errors.ProxyException;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HttpProxy extends ProxyBase {
    public final String password, username;

    public HttpProxy(InetSocketAddress proxyAddress, String username, String password) {
        this.proxyAddress = proxyAddress;
        this.username = username;
        this.password = password;
    }

    /**
     * Same flow as the outer class, but the handshake runs in HttpsConnectTask, which speaks TLS
     * to the proxy.
     */
    public static class HttpsProxy extends ProxyBase {
        public final String password;
        public final String username;

        public HttpsProxy(InetSocketAddress proxyAddress, String username, String password) {
            this.proxyAddress = proxyAddress;
            this.username = username;
            this.password = password;
        }

        @Override
        public void connect(InetSocketAddress connectAddress, InetSocketAddress targetAddress, Context context) throws ProxyException {
            this.connectAddress = connectAddress;
            this.targetAddress = targetAddress;
            ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
            Future<?> submit = newSingleThreadExecutor.submit(new HttpsConnectTask(this, targetAddress, connectAddress));
            try {
                // get wraps any exception thrown by the task in ExecutionException; getCause below
                // unwraps it, so the task's own exception is the one reported.
                submit.get(timeout, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                newSingleThreadExecutor.shutdownNow();
                throw new ProxyException(e.getCause());
            } catch (TimeoutException e) {
                // cancel(true) asks for the worker to be interrupted before the executor is shut
                // down.
                submit.cancel(true);
                newSingleThreadExecutor.shutdownNow();
                throw new ProxyException("Timeout occurred", 408);
            } catch (InterruptedException e) {
                newSingleThreadExecutor.shutdownNow();
                throw new ProxyException("Thread was interrupted");
            }
            newSingleThreadExecutor.shutdownNow();
        }
    }


    @Override
    public void connect(InetSocketAddress connectAddress, InetSocketAddress targetAddress, Context context) throws ProxyException {
        this.connectAddress = connectAddress;
        this.targetAddress = targetAddress;
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        // Kind 0 selects the HTTP CONNECT branch of ProxyConnectTask; connectAddress goes in as
        // its argument, which that branch dials as the proxy, while targetAddress becomes the
        // CONNECT authority.
        Future<?> submit = newSingleThreadExecutor.submit(new ProxyConnectTask(this, targetAddress, connectAddress, 0));
        try {
            submit.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            newSingleThreadExecutor.shutdownNow();
            throw new ProxyException(e.getCause());
        } catch (TimeoutException e) {
            submit.cancel(true);
            newSingleThreadExecutor.shutdownNow();
            throw new ProxyException("Timeout occurred", 408);
        } catch (InterruptedException e) {
            newSingleThreadExecutor.shutdownNow();
            throw new ProxyException("Thread was interrupted");
        }
        newSingleThreadExecutor.shutdownNow();
    }
}
