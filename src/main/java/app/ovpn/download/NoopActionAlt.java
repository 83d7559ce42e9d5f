/*
 * Zero-argument callback that behaves like NoopAction: its INSTANCE returns Unit and has no other
 * effect.
 */
package app.ovpn.download;

import functions.StateGetter;

import lambdas.Lambda;

import core.Unit;

public final class NoopActionAlt extends Lambda implements StateGetter
{
public static final NoopActionAlt INSTANCE;
public NoopActionAlt() {
super(0);
}
@Override
    public Object invoke() {
        return Unit.INSTANCE;
    }
static {
    INSTANCE = new NoopActionAlt();
    }
}
