package app.ovpn.download;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * Do-nothing int callback; a non-Number argument throws ClassCastException.
 */
public final class NoopIntHandlerAlt extends Lambda implements Function1
{
public static final NoopIntHandlerAlt INSTANCE;
public NoopIntHandlerAlt() {
super(1);
}

@Override
    public Object invoke(Object o) {
        ((Number) o).intValue();
        return Unit.INSTANCE;
    }
static {
    INSTANCE = new NoopIntHandlerAlt();
    }
}
