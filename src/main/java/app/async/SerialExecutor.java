/*
 * Queues tasks and hands them to the delegate one at a time. Each queued wrapper calls runNext in
 * a finally block, so the next task is dispatched when the previous one ends, even if it threw.
 */
package app.async;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Runs submitted tasks one after another on the delegate, in submission order.
public class SerialExecutor implements Executor {

    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    public final Executor delegate;
    public Runnable running;

    public SerialExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    public synchronized void runNext() {
        if ((running = queue.poll()) != null) {
            delegate.execute(running);
        }
    }

    @Override
    public synchronized void execute(final Runnable command) {
        queue.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    runNext();
                }
            }
        });
        // running is null only when nothing is in flight, so only then does execute start the
        // chain; otherwise the finishing task's runNext picks this one up.
        if (running == null) {
            runNext();
        }
    }
}
