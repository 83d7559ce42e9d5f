/*
 * Zero-argument callback kept in INSTANCE; invoke changes no state and only returns Unit.
 */
package app.ovpn.download;

import functions.StateGetter;

import lambdas.Lambda;

import core.Unit;

public final class ResetAction extends Lambda implements StateGetter
{
public static final ResetAction INSTANCE;
public ResetAction() {
super(0);
}
@Override
    public Object invoke() {
        return Unit.INSTANCE;
    }

    static {
    INSTANCE = new ResetAction();
    }
}
