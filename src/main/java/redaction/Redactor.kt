package redaction

/**
 * Replaces the network details in log text (IP addresses, host names, ports) by fixed texts, with
 * the rules in the order they were added.
 */
class Redactor {
    private val replacements = LinkedHashMap<Int, String>()

    /** Replaces every match of [kind] ([IP], [HOST] or [PORT]) by [replacement]. */
    fun addReplacement(kind: Int, replacement: String) {
        replacements[kind] = replacement
    }

    fun redact(text: String): String {
        var result = text
        for ((kind, replacement) in replacements) {
            result = PATTERNS.getValue(kind).replace(result, Regex.escapeReplacement(replacement))
        }
        return result
    }

    companion object {
        const val IP = 0
        const val HOST = 1
        const val PORT = 2

        private const val HEX = "[0-9a-fA-F]{1,4}"
        private val PATTERNS = mapOf(
            // IPv4, and IPv6 in full or with "::"
            IP to Regex("(?<![\\w.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\w.]*\\w)" +
                    "|(?<![\\w:])(?:(?:$HEX:){7}$HEX|(?:$HEX(?::$HEX)*)?::(?:$HEX(?::$HEX)*)?)(?![\\w:])"),
            // Lower-case dotted names ending in a letters-only label; the ends exclude Java and
            // Kotlin names such as "java.io.IOException" (followed by ".I"), file names and both
            // parts of an e-mail address, which stays whole.
            HOST to Regex("(?<![\\w.@-])(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,24}(?!\\.?[\\w@-])"),
            // The socket messages' "(port 443)"
            PORT to Regex("\\(port \\d{1,5}\\)")
        )
    }
}
