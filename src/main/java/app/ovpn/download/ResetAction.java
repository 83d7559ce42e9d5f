package app.ovpn.download;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * Do-nothing action; it is the default for onFinished.
 */
public final class ResetAction extends Lambda implements Function0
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
