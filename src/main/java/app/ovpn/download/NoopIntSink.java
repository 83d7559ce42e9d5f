/*
 * Shared one-argument sink that accepts a Number, drops its int value and returns Unit without any
 * side effect.
 */
package app.ovpn.download;

import functions.Transform;

import lambdas.Lambda;

import core.Unit;

public final class NoopIntSink extends Lambda implements Transform
{
public static final NoopIntSink INSTANCE;
public NoopIntSink() {
super(1);
}

@Override
    public Object invoke(Object o) {
        ((Number) o).intValue();
        return Unit.INSTANCE;
    }

static {
    INSTANCE = new NoopIntSink();
    }
}
