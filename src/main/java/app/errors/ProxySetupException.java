package app.errors;

/** The obfuscated bridge handshake or key exchange failed. */
public class ProxySetupException extends ProxyException {
    public ProxySetupException(Throwable cause) {
        super(cause);
    }
}
