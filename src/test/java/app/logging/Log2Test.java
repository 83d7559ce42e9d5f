/*
 * Runs Log2 against its FileLogger in the app's private files. Two errors are logged and read back
 * through the component-error, error-log and stack-trace views. The three files are then closed,
 * deleted and the logger initialized again, after which the views start empty and new errors are
 * written once more.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import logs.FileLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Log2Test {

    @Test
    public void errorsAreWrittenToTheLogFilesAndReadBackUntilTheUploadClearsThem() {
        Context ctx = RuntimeEnvironment.getApplication();
        FileLogger logger = Log2.logger;
        logger.initialize(ctx, true);
        assertTrue(Log2.getErrorLogs(ctx).isEmpty());

        Log2.log(LogCategory.CONFIG_REQUEST, 7, "timed out", "java.io.IOException\n\tat X");
        Log2.log(LogCategory.PROXY, 9, "HTTP - SOCKS5 - host - (port 1)");

        // Each component error is its category and code, one per line, in the order logged.
        assertEquals("CONFIG_REQUEST 7\nPROXY 9\n", Log2.getComponentErrors(ctx));
        String log = Log2.getLogContents(ctx);
        // The error log has one line per error, and each line ends with the category, the code, a
        // colon and the message.
        assertEquals(2, log.split("\n").length);
        assertTrue(log.split("\n")[0].endsWith("CONFIG_REQUEST 7: timed out"));
        assertEquals(log, Log2.getErrorLog(ctx));
        // Only the error that came with a stack trace is in the stack-trace log.
        String trace = Log2.getStackTrace(ctx);
        assertTrue(trace.contains("CONFIG_REQUEST 7\njava.io.IOException\n\tat X"));
        assertTrue(!trace.contains("PROXY"));
        // This gives 3 after the two errors, against an empty result before anything was logged
        // and again after the files are deleted.
        assertEquals(3, Log2.getErrorLogs(ctx).size());

        // What ReviewLogsActivity does after an upload: close, delete the files, open again.
        logger.componentErrorFileHandler.close();
        logger.errorLogFileHandler.close();
        logger.stackTraceFileHandler.close();
        for (String name : new String[] {FileLogger.COMPONENT_ERRORS, FileLogger.ERROR_LOG, FileLogger.STACK_TRACE}) {
            // Each log is the file with the .0 suffix; deleteFile returns true only if that file
            // existed and was removed.
            assertTrue(ctx.deleteFile(name + ".0"));
        }
        // Initializing again reopens the handlers on new, empty files, so logging after the
        // deletion still works.
        logger.initialize(ctx, true);
        assertTrue(Log2.getErrorLogs(ctx).isEmpty());
        assertEquals("", Log2.getComponentErrors(ctx));

        Log2.log(LogCategory.VPN_CONNECTION, 12, "AUTH_FAILED");
        assertEquals("VPN_CONNECTION 12\n", Log2.getComponentErrors(ctx));
    }
}
