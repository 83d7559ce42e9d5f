package app.dao;

/**
 * The protocol string stored in dynamic_ips for a server type: 1 is UDP, 2 is TCP, the same names
 * endpoint_details uses.
 */
public final class ServerProtocols {
    private ServerProtocols() {
    }

    public static String forType(int serverType) {
        switch (serverType) {
            case 1:
                return "udp";
            case 2:
                return "tcp";
            default:
                throw new IllegalArgumentException("Unknown server type " + serverType);
        }
    }
}
