package proxycheck

/** How a proxy that answered in its protocol took the probe's request. */
enum class ProxyErrorType {
    AUTH_ERROR, NOT_FOUND, NO_ERROR, UNSPECIFIED
}
