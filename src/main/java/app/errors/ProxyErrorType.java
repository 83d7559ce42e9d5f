package app.errors;

/** Why a proxy hop failed: AUTH_ERROR when the proxy refused the credentials (code 407). */
public enum ProxyErrorType {
    AUTH_ERROR,
    UNSPECIFIED
}
