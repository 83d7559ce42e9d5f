package app.errors;

/** A proxy hop could not be set up. The code is an HTTP-like status: 407 for refused credentials, 408 for a timeout. */
public class ProxyException extends Exception {
    public final int code;

    public ProxyException(String message) {
        this(message, 0);
    }

    public ProxyException(String message, int code) {
        super(message);
        this.code = code;
    }

    public ProxyException(Throwable cause) {
        super(cause);
        this.code = cause instanceof ProxyException ? ((ProxyException) cause).code : 0;
    }

    public ProxyErrorType getErrorType() {
        return code == 407 ? ProxyErrorType.AUTH_ERROR : ProxyErrorType.UNSPECIFIED;
    }
}
