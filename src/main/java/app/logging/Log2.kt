package app.logging

import android.content.Context
import logs.FileLogger
import java.io.File

/**
 * The app's one error logger. Errors go to the [FileLogger] files, which the log upload screens
 * read back.
 */
object Log2 {
    @JvmField
    val logger = FileLogger()

    /** Records an error of [category] with its [code], message and optional stack trace. */
    @JvmStatic
    @JvmOverloads
    fun log(category: LogCategory, code: Int, message: String?, stackTrace: String? = null) {
        logger.log(category, code, message, stackTrace)
    }

    // The names the callers use for the same call.
    @JvmStatic
    fun report(category: LogCategory, code: Int, message: String?) = log(category, code, message)

    @JvmStatic
    fun error(category: LogCategory, code: Int, message: String?, stackTrace: String?) =
        log(category, code, message, stackTrace)

    /** The log files that hold something, all three logs. */
    @JvmStatic
    fun getErrorLogs(context: Context): List<File> =
        listOf(FileLogger.COMPONENT_ERRORS, FileLogger.ERROR_LOG, FileLogger.STACK_TRACE).flatMap { name ->
            (0 until FileLogger.COUNT).map { File(context.filesDir, "$name.$it") }
        }.filter { it.isFile && it.length() > 0 }

    @JvmStatic
    fun getComponentErrors(context: Context): String = FileLogger.read(context, FileLogger.COMPONENT_ERRORS)

    @JvmStatic
    fun getErrorLog(context: Context): String = FileLogger.read(context, FileLogger.ERROR_LOG)

    @JvmStatic
    fun getStackTrace(context: Context): String = FileLogger.read(context, FileLogger.STACK_TRACE)

    /** The error log, one line per recorded error. */
    @JvmStatic
    fun getLogContents(context: Context): String = getErrorLog(context)
}
