package connect

import proxy.ProxyCheckRequest
import proxycheck.ProxyCheckState
import app.errors.ProxyErrorType
import proxycheck.ProxyType
import java.net.Inet4Address
import java.util.concurrent.atomic.AtomicReference

/**
 * Probe of a SOCKS5 proxy (kind 3): greeting (no login, plus RFC 1929 login when a username is
 * given), the login, then a CONNECT to the proxy's own address. A refused login or no acceptable
 * method is AUTH_ERROR, a failed CONNECT UNSPECIFIED; a reply that isn't SOCKS5 leaves the protocol
 * undetected.
 */
class ProxyConnectTask(
    private val request: ProxyCheckRequest,
    private val checkState: AtomicReference<ProxyCheckState>,
    @Suppress("unused") private val kind: Int
) : Runnable {

    override fun run() {
        request.probe(checkState, ProxyType.SOCKS5) { socket, address ->
            val output = socket.getOutputStream()
            val input = socket.getInputStream()
            val login = request.username.isNotEmpty()
            output.write(if (login) byteArrayOf(5, 2, 0, 2) else byteArrayOf(5, 1, 0))
            output.flush()
            val method = ProxyCheckRequest.readBytes(input, 2)
            if (method == null || method[0].toInt() != 5) {
                return@probe null
            }
            when (method[1].toInt() and 0xFF) {
                0 -> {}
                2 -> {
                    val user = request.username.toByteArray()
                    val pass = request.password.toByteArray()
                    output.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
                    output.flush()
                    val status = ProxyCheckRequest.readBytes(input, 2)
                    if (status == null || status[1].toInt() != 0) {
                        return@probe ProxyErrorType.AUTH_ERROR
                    }
                }
                else -> return@probe ProxyErrorType.AUTH_ERROR
            }
            val ip = address.address.address
            val addressType: Byte = if (address.address is Inet4Address) 1 else 4
            output.write(byteArrayOf(5, 1, 0, addressType) + ip +
                byteArrayOf((address.port shr 8).toByte(), address.port.toByte()))
            output.flush()
            val reply = ProxyCheckRequest.readBytes(input, 2)
            when {
                reply == null || reply[0].toInt() != 5 -> ProxyErrorType.UNSPECIFIED
                reply[1].toInt() == 0 -> ProxyErrorType.NO_ERROR
                else -> ProxyErrorType.UNSPECIFIED
            }
        }
    }
}
