package proxy

import android.content.Context
import proxycheck.ProxyCheckState
import app.errors.ProxyErrorType
import proxycheck.ProxyType
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicReference

/**
 * The proxy under test, as the user typed it, shared by the four probes of ProxyValidatorJob.
 */
class ProxyCheckRequest(
    val host: String?,
    val port: Int,
    val username: String,
    val password: String,
    val context: Context
) {
    /**
     * Opens a connection to the proxy and runs [exchange] on it, which returns how the proxy took
     * the request, or null when the proxy didn't answer in this probe's protocol. The outcome goes
     * to [checkState] as [type]; an unknown proxy host is NOT_FOUND.
     */
    fun probe(checkState: AtomicReference<ProxyCheckState>, type: ProxyType,
              exchange: (Socket, InetSocketAddress) -> ProxyErrorType?) {
        val error: ProxyErrorType? = try {
            val address = InetSocketAddress(InetAddress.getByName(host), port)
            Socket().use { socket ->
                socket.connect(address, TIMEOUT_MS)
                socket.soTimeout = TIMEOUT_MS
                exchange(socket, address)
            }
        } catch (e: UnknownHostException) {
            ProxyErrorType.NOT_FOUND
        } catch (e: IOException) {
            null
        }
        ProxyCheckState.report(checkState, if (error == null) null else type, error)
    }

    companion object {
        /** Connect and read timeout of each probe, below the validator's 20 s wait. */
        const val TIMEOUT_MS = 15_000

        /** Reads exactly [count] bytes, or null when the stream ends first. */
        fun readBytes(input: InputStream, count: Int): ByteArray? {
            val bytes = ByteArray(count)
            var read = 0
            while (read < count) {
                val n = input.read(bytes, read, count - read)
                if (n < 0) {
                    return null
                }
                read += n
            }
            return bytes
        }
    }
}
