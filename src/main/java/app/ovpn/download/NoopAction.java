/*
 * Shared zero-argument callback, held in INSTANCE, that does no work and only returns Unit.
 */
package app.ovpn.download;

import functions.StateGetter;

import lambdas.Lambda;

import core.Unit;

public final class NoopAction extends Lambda implements StateGetter
{
public static final NoopAction INSTANCE;
public NoopAction() {
super(0);
}
@Override
    public Object invoke() {
        return Unit.INSTANCE;
    }
static {
    INSTANCE = new NoopAction();
    }
}
