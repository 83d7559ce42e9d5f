package app.ovpn.download;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * Do-nothing action.
 */
public final class NoopAction extends Lambda implements Function0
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
