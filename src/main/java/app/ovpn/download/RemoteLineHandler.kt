package app.ovpn.download

import kotlin.jvm.internal.Ref

/**
 * Line handler for one protocol's text of a region (DialogHelper.storeRecord): the "remote <host>
 * <port>" line gives [remote] and [port]; "proto" lines are dropped (ConnectionAttempt writes its
 * own); every other line is kept in [header], the configuration head stored with the endpoint.
 */
class RemoteLineHandler(
    private val remote: Ref.ObjectRef<String>,
    private val port: Ref.IntRef,
    private val header: StringBuilder
) : (String) -> Unit {

    override fun invoke(line: String) {
        val parts = line.trim().split(Regex("\\s+"))
        when {
            parts[0] == "remote" && parts.size >= 2 -> {
                remote.element = parts[1]
                port.element = parts.getOrNull(2)?.toIntOrNull() ?: 1194
            }
            parts[0] == "proto" -> Unit
            else -> header.append(line).append('\n')
        }
    }
}
