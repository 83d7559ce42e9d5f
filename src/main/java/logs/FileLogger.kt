package logs

import android.content.Context
import app.logging.LogCategory
import com.selralor.eclipsevpn.logging.newIssueReference
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * Writes the app's three error logs as files of the app (filesDir). Each log rotates over
 * [COUNT] files named "<name>.0" (newest) to "<name>.9" (oldest).
 */
class FileLogger {
    @JvmField var initialized = false
    lateinit var componentErrorFileHandler: FileHandler
    lateinit var errorLogFileHandler: FileHandler
    lateinit var stackTraceFileHandler: FileHandler

    /**
     * Opens the three logs; an initialized logger is opened again only when [reopen] is true. Logs
     * opened anew begin a new problem report, with a new reference.
     */
    @Synchronized
    fun initialize(context: Context, reopen: Boolean) {
        if (initialized && !reopen) return
        newIssueReference()
        val dir = context.filesDir
        componentErrorFileHandler = open(dir, COMPONENT_ERRORS)
        errorLogFileHandler = open(dir, ERROR_LOG)
        stackTraceFileHandler = open(dir, STACK_TRACE)
        initialized = true
    }

    /** Records one error in the three logs. Before [initialize] nothing is written. */
    @Synchronized
    fun log(category: LogCategory, code: Int, message: String?, stackTrace: String? = null) {
        if (!initialized) return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        publish(componentErrorFileHandler, "${category.name} $code")
        publish(errorLogFileHandler, "$time ${category.name} $code: $message")
        if (stackTrace != null) {
            publish(stackTraceFileHandler, "$time ${category.name} $code\n$stackTrace")
        }
    }

    private fun publish(handler: FileHandler, line: String) {
        handler.publish(LogRecord(java.util.logging.Level.SEVERE, line))
        handler.flush()
    }

    private fun open(dir: File, name: String): FileHandler =
        FileHandler(File(dir, name).path, LIMIT, COUNT, true).apply {
            formatter = object : Formatter() {
                override fun format(record: LogRecord) = record.message + "\n"
            }
        }

    companion object {
        const val COMPONENT_ERRORS = "component_error_type.txt"
        const val ERROR_LOG = "error_log.txt"
        const val STACK_TRACE = "stack_trace.txt"
        const val COUNT = 10
        const val LIMIT = 64 * 1024

        /** The text of one log, oldest file first; "" when nothing was logged. */
        @JvmStatic
        fun read(context: Context, name: String): String {
            val sb = StringBuilder()
            for (i in COUNT - 1 downTo 0) {
                val file = File(context.filesDir, "$name.$i")
                if (file.isFile) sb.append(file.readText())
            }
            return sb.toString()
        }
    }
}
