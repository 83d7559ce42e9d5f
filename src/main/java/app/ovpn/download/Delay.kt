package app.ovpn.download

/**
 * Reads the endpoint list of R.raw.endpoints (EndpointConfig). That resource is hidden in the
 * shipped app; this build ships it as an empty placeholder, which reads as "" (no hosts: the app
 * then finds its hosts in its database rows). Any other text can't be read here.
 */
object Delay {
    @JvmStatic
    fun decode(text: String): String {
        if (text.isEmpty()) {
            return ""
        }
        throw IllegalArgumentException("the endpoint list can't be read")
    }
}
