package app.ovpn.download;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * Do-nothing action, chosen by flag bit 8.
 */
public final class NoopActionAlt extends Lambda implements Function0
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
