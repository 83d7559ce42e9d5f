/*
 * Reads the raw endpoints resource, passes its text through Delay.decode and fills host lists and
 * single values from the result. Each decoded line's first comma-separated field picks the target,
 * and unknown keys are ignored. The companion builds one instance on the first getInstance call,
 * and later calls return that same object.
 */
package app.ovpn.download

import android.content.Context
import com.selralor.EclipseVPN.R
import java.io.IOException
import java.nio.charset.Charset

class EndpointConfig private constructor(context: Context) {

    val bootstrapHosts = mutableListOf<String>()
    val uploadHosts = mutableListOf<String>()

    var bootstrapUserAgent = ""
        private set
    var uploadUserAgent = ""
        private set
    var webHostname = ""
        private set

    init {
        val inputStream = context.resources.openRawResource(R.raw.endpoints)
        val fileContents = inputStream.reader(Charset.defaultCharset()).readText()
        inputStream.close()
        val decoded = try {
            Delay.decode(fileContents)
        } catch (e: IllegalArgumentException) {
            // A decode failure is rethrown as IOException, so callers handle it like a failed
            // resource read.
            throw IOException(e)
        }
        // Each line is a key followed by its comma-separated values.
        val lines = decoded.split("\n")
        for (line in lines) {
            val config = line.split(",")
            // List keys append every remaining field, so "bootstrap,a,b" adds a and b, and a
            // repeated bootstrap line extends the list.
            if (config[0] == "bootstrap") {
                for (i in 1 until config.size) {
                    bootstrapHosts.add(config[i])
                }
            } else if (config[0] == "upload") {
                for (i in 1 until config.size) {
                    uploadHosts.add(config[i])
                }
            } else if (config[0] == "bootstrap-ua") {
                // Single-value keys keep only the second field, and a later line with the same key
                // overwrites the earlier one.
                bootstrapUserAgent = config[1]
            } else if (config[0] == "upload-ua") {
                uploadUserAgent = config[1]
            } else if (config[0] == "web-hostname") {
                webHostname = config[1]
            }
        }
    }

    companion object {
        private var instance: EndpointConfig? = null

        /**
         * Only the first caller's context is used to read the resource.
         */
        fun getInstance(context: Context): EndpointConfig {
            if (instance == null) {
                instance = EndpointConfig(context)
            }
            return instance!!
        }
    }
}
