package app.ovpn.download;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * No-op second callback, chosen by flag bit 4; the value is ignored.
 */
public final class NoopIntSinkAlt extends Lambda implements Function1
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
