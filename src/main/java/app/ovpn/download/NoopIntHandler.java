/*
 * Shared one-argument callback that ignores its argument apart from the Number cast and intValue
 * call, which fail on null or non-numbers.
 */
package app.ovpn.download;

import functions.Transform;

import lambdas.Lambda;

import core.Unit;

public final class NoopIntHandler extends Lambda implements Transform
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
