package app.ovpn.download;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * Do-nothing int callback; a non-Number argument throws ClassCastException.
 */
public final class NoopIntHandler extends Lambda implements Function1
{
public static final NoopIntHandler INSTANCE;
public NoopIntHandler() {
super(1);
}

    @Override
    public Object invoke(Object o) {
        ((Number) o).intValue();
        return Unit.INSTANCE;
    }


    static {
    INSTANCE = new NoopIntHandler();
    }
}
