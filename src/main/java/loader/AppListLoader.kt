package loader

import proxy.ProxyCheckRequest
import proxycheck.ProxyCheckState
import app.errors.ProxyErrorType
import proxycheck.ProxyType
import java.net.Inet4Address
import java.util.concurrent.atomic.AtomicReference

/**
 * Probe of a SOCKS4 proxy (kind 2): a CONNECT request to the proxy's own IPv4 address, with the
 * username as user id. SOCKS4 carries no password, so with a password given it leaves the protocol
 * undetected. Reply 90 is NO_ERROR, 92/93 (ident refused or a different user) AUTH_ERROR,
 * other replies UNSPECIFIED; a reply that isn't SOCKS4 leaves the protocol undetected.
 */
class AppListLoader(
    private val request: ProxyCheckRequest,
    private val checkState: AtomicReference<ProxyCheckState>,
    @Suppress("unused") private val kind: Int
) : Runnable {

    override fun run() {
        request.probe(checkState, ProxyType.SOCKS4) { socket, address ->
            val ip = address.address
            if (ip !is Inet4Address || request.password.isNotEmpty()) {
                return@probe null
            }
            val user = request.username.toByteArray()
            val connect = byteArrayOf(4, 1, (address.port shr 8).toByte(), address.port.toByte()) +
                ip.address + user + byteArrayOf(0)
            socket.getOutputStream().write(connect)
            socket.getOutputStream().flush()
            val reply = ProxyCheckRequest.readBytes(socket.getInputStream(), 8)
            if (reply == null || (reply[0].toInt() != 0 && reply[0].toInt() != 4)) {
                null
            } else {
                when (reply[1].toInt() and 0xFF) {
                    90 -> ProxyErrorType.NO_ERROR
                    92, 93 -> ProxyErrorType.AUTH_ERROR
                    91 -> ProxyErrorType.UNSPECIFIED
                    else -> null
                }
            }
        }
    }
}
