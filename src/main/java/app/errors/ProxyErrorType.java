package app.errors;

/**
 * Why a proxy hop failed: AUTH_ERROR when the proxy refused the credentials (code 407). The proxy
 * check (ProxyValidatorJob) also reports NOT_FOUND (unknown proxy host) and NO_ERROR.
 */
public enum ProxyErrorType {
    AUTH_ERROR,
    NOT_FOUND,
    NO_ERROR,
    UNSPECIFIED
}
