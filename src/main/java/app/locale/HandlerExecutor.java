/*
 * Adapts an Android Handler to an Executor by posting each Runnable to the handler's thread.
 * Handler.post returns false when the looper is exiting, and that case becomes a
 * RejectedExecutionException.
 */
package app.locale;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class HandlerExecutor implements Executor {

    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        // Fails here at construction rather than on the first execute.
        this.handler = Objects.requireNonNull(handler);
    }

    @Override
    public void execute(Runnable command) {
        Objects.requireNonNull(command);

        if (!handler.post(command)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
