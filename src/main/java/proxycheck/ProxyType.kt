package proxycheck

/**
 * The protocol a proxy answered in. [value] is what ProxyValidatorJob stores in the "proxyType"
 * preference, and equals the kind of the probe that tests it; CANNOT_DETECT means no probe got an
 * answer in its protocol.
 */
enum class ProxyType(val value: Int) {
    HTTP(0), HTTPS(1), SOCKS4(2), SOCKS5(3), CANNOT_DETECT(-1)
}
