/*
 * Runs a Callable on whatever thread executes this Runnable and hands the result to a
 * ResultCallback on the Handler's thread. Any Exception thrown by the call becomes a null result.
 */
package app.fonts;

import android.os.Handler;

import java.util.concurrent.Callable;

import util.ResultCallback;

public class CallableTask<T> implements Runnable {
    public Callable<T> task;
    public ResultCallback<T> callback;
    public Handler handler;

    public CallableTask(Handler handler, Callable<T> callable, ResultCallback<T> callback) {
        this.task = callable;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void run() {
        T result = null;
        try {
            result = task.call();
        } catch (Exception e) {
            // A failed call is delivered as a null result
        }
        // These are copied into finals so the posted Runnable delivers exactly this callback and
        // value, even if the public fields are reassigned later.
        final ResultCallback<T> target = callback;
        final T value = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.accept(value);
            }
        });
    }
}
