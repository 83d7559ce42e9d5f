package stubs.proxy;

// Base of the TCP stand-ins on loopback: accepts on 127.0.0.1 at a free port (plain, or TLS with a
// TLS factory) and serves each connection on its own thread; closing it closes the open connections too.

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ServerSocketFactory;

public abstract class LoopbackServer implements Closeable {
    private ServerSocket serverSocket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    /** Listens on 127.0.0.1 at a free port and returns that address. */
    public InetSocketAddress start() throws IOException {
        return start(ServerSocketFactory.getDefault());
    }

    /** As {@link #start()}, with the server socket of factory. */
    public InetSocketAddress start(ServerSocketFactory factory) throws IOException {
        serverSocket = factory.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    clients.add(client);
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    protected abstract void serve(Socket client);
}
