package app.ovpn.download;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * No-op first callback, chosen by flag bit 2.
 */
public final class NoopIntSink extends Lambda implements Function1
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
