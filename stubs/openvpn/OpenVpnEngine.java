// Stand-in for the native OpenVPN 3 engine, which can't be had here. It reads the config text
// ("proto udp4|tcp4", "remote <host> <port>"), runs a core thread and reports the engine's
// statuses to its listener: CONNECTING, then CONNECTED only when the remote answers (a TCP
// connect, or a UDP datagram that gets a reply), else DISCONNECTED; PAUSE / RECONNECTING on
// pause, resume and reconnect; DISCONNECTED and CORE_THREAD_INACTIVE when it stops.
// It carries no traffic: the TCP link is held open while connected and nothing more.
package openvpn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OpenVpnEngine {

    /** Receives each status name from the core thread. */
    public interface Listener {
        void onStatus(String status);
    }

    /** Lets the VPN service exempt the engine's own sockets from the tunnel. */
    public interface Protector {
        void protect(Socket socket);

        void protect(DatagramSocket socket);
    }

    private static final Pattern REMOTE = Pattern.compile("^remote\\s+(\\S+)\\s+(\\d+)", Pattern.MULTILINE);
    private static final Pattern PROTO = Pattern.compile("^proto\\s+(udp|tcp)", Pattern.MULTILINE);
    private static final int TIMEOUT_MS = 3000;

    private final String host;
    private final int port;
    private final boolean udp;
    private final Listener listener;
    private final Protector protector;
    private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private Socket link;
    private Thread core;

    public OpenVpnEngine(String config, Listener listener, Protector protector) {
        Matcher remote = REMOTE.matcher(config);
        Matcher proto = PROTO.matcher(config);
        boolean found = remote.find();
        this.host = found ? remote.group(1) : null;
        this.port = found ? Integer.parseInt(remote.group(2)) : 0;
        this.udp = proto.find() && "udp".equals(proto.group(1));
        this.listener = listener;
        this.protector = protector;
    }

    /** Starts the core thread. */
    public synchronized void connect() {
        if (core != null) return;
        core = new Thread(this::run, "ovpn-core");
        core.start();
    }

    public void pause() {
        commands.offer("PAUSE");
    }

    public void resume() {
        commands.offer("RESUME");
    }

    public void reconnect() {
        commands.offer("RECONNECT");
    }

    public void stop() {
        commands.offer("STOP");
    }

    private void run() {
        try {
            listener.onStatus("CONNECTING");
            boolean up = probe();
            while (up) {
                listener.onStatus("CONNECTED");
                String command = commands.take();
                if (command.equals("PAUSE")) {
                    closeLink();
                    listener.onStatus("PAUSE");
                    do {
                        command = commands.take();
                    } while (command.equals("PAUSE"));
                }
                if (command.equals("STOP")) break;
                listener.onStatus("RECONNECTING");
                closeLink();
                up = probe();
            }
        } catch (InterruptedException ignored) {
        } finally {
            closeLink();
            listener.onStatus("DISCONNECTED");
            listener.onStatus("CORE_THREAD_INACTIVE");
        }
    }

    /** True when the config's remote answers; a TCP link stays open until paused or stopped. */
    private boolean probe() {
        if (host == null) return false;
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved()) return false;
        if (!udp) {
            Socket socket = new Socket();
            try {
                protector.protect(socket);
                socket.connect(address, TIMEOUT_MS);
                link = socket;
                return true;
            } catch (IOException e) {
                closeQuietly(socket);
                return false;
            }
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            try {
                protector.protect(socket);
            } catch (LinkageError e) {
                // a JVM without Android's socket internals (the tests) can't protect a datagram socket
            }
            socket.setSoTimeout(TIMEOUT_MS);
            socket.connect(address);
            // A control-channel hard reset from the client (opcode 7, key 0) with a random session id.
            byte[] reset = new byte[14];
            new SecureRandom().nextBytes(reset);
            reset[0] = 0x38;
            socket.send(new DatagramPacket(reset, reset.length));
            socket.receive(new DatagramPacket(new byte[1500], 1500));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void closeLink() {
        closeQuietly(link);
        link = null;
    }

    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
