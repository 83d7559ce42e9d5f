package app.ovpn.download;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * Initial onUpdated before any request; the value is ignored.
 */
public final class DefaultIntHandler extends Lambda implements Function1
{
public static final DefaultIntHandler INSTANCE;
public DefaultIntHandler() {
super(1);
}

@Override
    public Object invoke(Object o) {
        ((Number) o).intValue();
        return Unit.INSTANCE;
    }

static {
    INSTANCE = new DefaultIntHandler();
    }
}
