/*
 * Each connection is routed by its first byte to a handler that returns a dialed target or null;
 * with a target, two daemon threads copy bytes each way until one side ends, then close both
 * sockets.
 */
package stubs.proxy;

// Stand-in for the user's upstream proxy, on loopback: one port that speaks HTTP CONNECT, SOCKS4 and
// SOCKS5 (told apart by the first byte), checks the login when one is set (Basic
// Proxy-Authorization, RFC 1929), connects to the requested target and relays both ways. Started
// with a TLS server socket factory, it is an HTTPS proxy.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class UpstreamProxyServer extends LoopbackServer {
    private final String username;
    private final String password;
    /** username and password null: no login asked. */
    public UpstreamProxyServer(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int first = in.read();
            Socket target;
            if (first == 4) {
                target = socks4(in, out);
            } else if (first == 5) {
                target = socks5(in, out);
            } else {
                target = httpConnect(first, in, out);
            }
            if (target == null) {
                client.close();
                return;
            }
            pipe(target.getInputStream(), out, client, target);
            pipe(in, target.getOutputStream(), client, target);
        } catch (IOException e) {
            closeBoth(client, null);
        }
    }

    private Socket socks4(DataInputStream in, OutputStream out) throws IOException {
        in.readUnsignedByte(); // command
        int port = in.readUnsignedShort();
        byte[] address = new byte[4];
        in.readFully(address);
        // A SOCKS4a request (address 0.0.0.x, then a host name after the user id) is not handled:
        // the address is dialed as given, and the host name is never read.
        while (in.readUnsignedByte() != 0) {
            // user id, not checked
        }
        Socket target = dial(new InetSocketAddress(InetAddress.getByAddress(address), port));
        out.write(new byte[] {0, (byte) (target != null ? 90 : 91), 0, 0, 0, 0, 0, 0});
        out.flush();
        return target;
    }

    private Socket socks5(DataInputStream in, OutputStream out) throws IOException {
        int count = in.readUnsignedByte();
        byte[] methods = new byte[count];
        in.readFully(methods);
        int wanted = username != null ? 2 : 0;
        boolean offered = false;
        for (byte method : methods) {
            offered |= method == wanted;
        }
        out.write(new byte[] {5, (byte) (offered ? wanted : 0xFF)});
        out.flush();
        if (!offered) {
            return null;
        }
        if (wanted == 2) {
            in.readUnsignedByte(); // sub-negotiation version
            byte[] user = new byte[in.readUnsignedByte()];
            in.readFully(user);
            byte[] pass = new byte[in.readUnsignedByte()];
            in.readFully(pass);
            boolean ok = username.equals(new String(user, StandardCharsets.UTF_8)) && password.equals(new String(pass, StandardCharsets.UTF_8));
            out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
            out.flush();
            if (!ok) {
                return null;
            }
        }
        in.readUnsignedByte(); // version
        int command = in.readUnsignedByte();
        in.readUnsignedByte(); // reserved
        int type = in.readUnsignedByte();
        InetSocketAddress address;
        if (type == 3) {
            byte[] host = new byte[in.readUnsignedByte()];
            in.readFully(host);
            address = new InetSocketAddress(new String(host, StandardCharsets.US_ASCII), in.readUnsignedShort());
        } else {
            // Any address type other than 1 or 3 is read as a 16-byte IPv6 address, where RFC 1928
            // answers an unknown type with reply code 8.
            byte[] raw = new byte[type == 1 ? 4 : 16];
            in.readFully(raw);
            address = new InetSocketAddress(InetAddress.getByAddress(raw), in.readUnsignedShort());
        }
        Socket target = command == 1 ? dial(address) : null;
        out.write(new byte[] {5, (byte) (target != null ? 0 : command == 1 ? 5 : 7), 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
        return target;
    }

    private Socket httpConnect(int first, InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(first);
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
        }
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        String[] requestLine = lines[0].split(" ");
        if (!requestLine[0].equals("CONNECT")) {
            reply(out, "405 Method Not Allowed");
            return null;
        }
        if (username != null) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            boolean ok = false;
            for (String line : lines) {
                int colon = line.indexOf(':');
                ok |= colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Proxy-Authorization") && line.substring(colon + 1).trim().equals(expected);
            }
            if (!ok) {
                reply(out, "407 Proxy Authentication Required");
                return null;
            }
        }
        int colon = requestLine[1].lastIndexOf(':');
        String host = requestLine[1].substring(0, colon);
        // The authority form: an IPv6 literal stands in brackets, so a bare one can't be read.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        } else if (host.contains(":")) {
            reply(out, "400 Bad Request");
            return null;
        }
        Socket target = dial(new InetSocketAddress(host, Integer.parseInt(requestLine[1].substring(colon + 1))));
        reply(out, target != null ? "200 Connection established" : "502 Bad Gateway");
        return target;
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static Socket dial(InetSocketAddress address) {
        try {
            Socket socket = new Socket();
            socket.connect(address, 5000);
            return socket;
        } catch (IOException e) {
            return null;
        }
    }

    static void pipe(InputStream from, OutputStream to, Socket a, Socket b) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = from.read(buffer)) != -1; ) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (IOException e) {
                // one side closed
            }
            closeBoth(a, b);
        });
        thread.setDaemon(true);
        thread.start();
    }

    static void closeBoth(Socket a, Socket b) {
        for (Socket socket : new Socket[] {a, b}) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
