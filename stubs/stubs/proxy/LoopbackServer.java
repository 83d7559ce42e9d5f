package stubs.proxy;

// Base of the plain-TCP stand-ins on loopback: accepts on 127.0.0.1 at a free port and serves each
// connection on its own thread.

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer implements Closeable {
    private ServerSocket serverSocket;

    /** Listens on 127.0.0.1 at a free port and returns that address. */
    public InetSocketAddress start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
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
    }

    protected abstract void serve(Socket client);
}
