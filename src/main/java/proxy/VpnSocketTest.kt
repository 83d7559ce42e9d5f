package proxy

import proxycheck.ProxyCheckState
import app.errors.ProxyErrorType
import proxycheck.ProxyType
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocketFactory

/**
 * Probe of an HTTP (kind 0) or HTTPS (kind 1, over TLS) proxy: asks for a CONNECT tunnel, whose far
 * end is the proxy's own address, so no outside host is needed. 2xx is NO_ERROR, 407 AUTH_ERROR and
 * any other status UNSPECIFIED; an answer that isn't HTTP leaves the protocol undetected.
 */
class VpnSocketTest(
    private val request: ProxyCheckRequest,
    private val checkState: AtomicReference<ProxyCheckState>,
    private val kind: Int
) : Runnable {

    override fun run() {
        val type = if (kind == 0) ProxyType.HTTP else ProxyType.HTTPS
        request.probe(checkState, type) { plain, address ->
            val socket: Socket = if (kind == 0) {
                plain
            } else {
                (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(plain, request.host, request.port, true)
            }
            val authority = "${request.host}:${address.port}"
            val head = StringBuilder("CONNECT $authority HTTP/1.1\r\nHost: $authority\r\n")
            if (request.username.isNotEmpty() && request.password.isNotEmpty()) {
                val credentials = "${request.username}:${request.password}".toByteArray()
                head.append("Proxy-Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString(credentials)).append("\r\n")
            }
            head.append("\r\n")
            socket.getOutputStream().write(head.toString().toByteArray())
            socket.getOutputStream().flush()
            statusOf(readLine(socket.getInputStream()))
        }
    }

    companion object {
        /** The status line's outcome, or null when the line isn't an HTTP status line. */
        fun statusOf(line: String?): ProxyErrorType? {
            val match = line?.let { Regex("""^HTTP/1\.[01] (\d{3})""").find(it) } ?: return null
            val code = match.groupValues[1].toInt()
            return when {
                code in 200..299 -> ProxyErrorType.NO_ERROR
                code == 407 -> ProxyErrorType.AUTH_ERROR
                else -> ProxyErrorType.UNSPECIFIED
            }
        }

        /** One line of at most 200 bytes, or null at the end of the stream. */
        private fun readLine(input: InputStream): String? {
            val line = StringBuilder()
            while (line.length < 200) {
                val c = input.read()
                if (c < 0) {
                    return if (line.isEmpty()) null else line.toString()
                }
                if (c == '\n'.code) {
                    break
                }
                line.append(c.toChar())
            }
            return line.toString().trimEnd('\r')
        }
    }
}
