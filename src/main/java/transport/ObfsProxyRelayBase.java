package transport;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import tasks.ContextRunnable;

/**
 * Relays the one connection accepted on serverSocket through a hop's stream pair (socketIn,
 * socketOut). This base copies bytes unchanged; the bridge sessions override the two directions
 * with their record framing and ciphers. When either direction ends, everything is closed.
 */
public class ObfsProxyRelayBase {
    public final ServerSocket serverSocket;
    public final InputStream socketIn;
    public final OutputStream socketOut;
    public final boolean initFromClientSide;
    public Socket local;

    public ObfsProxyRelayBase(ServerSocket serverSocket, InputStream socketIn, OutputStream socketOut, boolean initFromClientSide) {
        this.serverSocket = serverSocket;
        this.socketIn = socketIn;
        this.socketOut = socketOut;
        this.initFromClientSide = initFromClientSide;
    }

    public void startRelay(Context context) {
        new Thread(new ContextRunnable(this, context, 3)).start();
    }

    /** Hop to local side. */
    public void relayDecrypted(InputStream in, OutputStream out) {
        copy(in, out);
    }

    /** Local side to hop. */
    public void relayEncrypted(InputStream in, OutputStream out) {
        copy(in, out);
    }

    /** Accepts the local connection and runs both directions until one ends. */
    public void relay() {
        try {
            local = serverSocket.accept();
            final InputStream localIn = local.getInputStream();
            Thread outbound = new Thread(() -> {
                try {
                    relayEncrypted(localIn, socketOut);
                } catch (Exception e) {
                    // the direction ended
                } finally {
                    close();
                }
            });
            outbound.start();
            relayDecrypted(socketIn, local.getOutputStream());
        } catch (Exception e) {
            // the direction ended
        } finally {
            close();
        }
    }

    public void close() {
        closeQuietly(serverSocket);
        closeQuietly(local);
        closeQuietly(socketIn);
        closeQuietly(socketOut);
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            // already closed
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
