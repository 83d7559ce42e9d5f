/*
 * One-argument sink that behaves like NoopIntSink: it casts the argument to Number, ignores the
 * value and returns Unit.
 */
package app.ovpn.download;

import functions.Transform;

import lambdas.Lambda;

import core.Unit;

public final class NoopIntSinkAlt extends Lambda implements Transform
{
public static final NoopIntSinkAlt INSTANCE;
public NoopIntSinkAlt() {
super(1);
}

@Override
    public Object invoke(Object o) {
        ((Number) o).intValue();
        return Unit.INSTANCE;
    }
static {
    INSTANCE = new NoopIntSinkAlt();
    }
}
