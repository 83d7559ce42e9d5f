/*
 * Shared one-argument callback, kept in INSTANCE: it casts the argument to Number, reads its int
 * value, discards it and returns Unit.
 */
package app.ovpn.download;

import functions.Transform;

import lambdas.Lambda;

import core.Unit;

public final class DefaultIntHandler extends Lambda implements Transform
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
