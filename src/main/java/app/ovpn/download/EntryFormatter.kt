package app.ovpn.download

/**
 * Writes one display-name entry of a region as "language=name", the form that RegionMapParser
 * reads back from the joined "printName-<uid>" preference.
 */
object EntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = entry.key + "=" + entry.value
}
