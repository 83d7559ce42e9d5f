package tasks;

import android.content.Context;

import transport.ObfsProxyRelayBase;

/** Runs a job for an object on its own thread; kind 3 runs a relay's loops. */
public final class ContextRunnable implements Runnable {
    public final Object target;
    public final Context context;
    public final int kind;

    public ContextRunnable(Object target, Context context, int kind) {
        this.target = target;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 3) {
            throw new IllegalArgumentException("Unknown kind " + kind);
        }
        ((ObfsProxyRelayBase) target).relay();
    }
}
