package app.ovpn.download

import app.dao.KeyGroup
import kotlin.jvm.internal.Ref

/**
 * Line handler for a region's "auth" text (DialogHelper.storeEntry): collects each inline block
 * of the OpenVPN configuration, "<ca>" … "</ca>", "<cert>", "<key>", "<tls-auth>", with its tags,
 * into the matching field of [keyGroup]. [lastGroup] holds the block being read and [lastTag] its
 * tag ("" outside a block); lines outside a block are left out.
 */
class InlineBlockHandler(
    private val lastGroup: Ref.ObjectRef<StringBuilder>,
    private val lastTag: Ref.ObjectRef<String>,
    private val keyGroup: KeyGroup
) : (String) -> Unit {

    override fun invoke(line: String) {
        val trimmed = line.trim()
        if (lastTag.element.isEmpty()) {
            if (trimmed.startsWith("<") && !trimmed.startsWith("</") && trimmed.endsWith(">")) {
                lastTag.element = trimmed.substring(1, trimmed.length - 1)
                lastGroup.element = StringBuilder().append(trimmed).append('\n')
            }
            return
        }
        lastGroup.element.append(line).append('\n')
        if (trimmed == "</${lastTag.element}>") {
            val block = lastGroup.element.toString()
            when (lastTag.element) {
                "ca" -> keyGroup.caCert = block
                "cert" -> keyGroup.publicCert = block
                "key" -> keyGroup.privateKey = block
                "tls-auth" -> keyGroup.tlsKey = block
            }
            lastTag.element = ""
        }
    }
}
