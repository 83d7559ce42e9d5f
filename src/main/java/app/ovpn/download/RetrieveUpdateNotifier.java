/*
 * Coroutine body that reports the latest update result by passing UpdateRetriever.lastResultCode
 * to the UpdateRetriever.onUpdated callback.
 */
package app.ovpn.download;

import androidx.lifecycle.a0_2;

import functions.BinaryFunction;
import functions.Transform;

import core.Unit;

import continuation.Continuation;

import suspending.DebugMetadata;
import suspending.SuspendLambda;

@DebugMetadata(c = "com.selralor.eclipsevpn.downloads.UpdateRetriever$retrieveUpdate$7", f = "UpdateRetriever.kt", l = {}, m = "invokeSuspend")
public final class RetrieveUpdateNotifier extends SuspendLambda implements BinaryFunction
{
    public RetrieveUpdateNotifier(Continuation<? super RetrieveUpdateNotifier> continuation) {
        super(2, (Continuation) continuation);
    }
    @Override
    public final Continuation<Unit> create(final Object o, final Continuation<?> continuation) {
        // The first argument is dropped, and each call builds a fresh instance bound to the given
        // continuation.
        return (Continuation<Unit>) (Continuation) new RetrieveUpdateNotifier((Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        a0_2.R0(o);
        // Both static fields are read when the body runs, not when the object is built, so the
        // callback and code current at that moment are used.
        final Transform<? super Integer, Unit> callback = UpdateRetriever.onUpdated;
        final int resultCode = UpdateRetriever.lastResultCode;
        callback.invoke(resultCode);
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object o, Object o2) {
        // Runs the body at once with Unit as its input.
        return ((RetrieveUpdateNotifier)this.create((Object)o, (Continuation<?>)o2)).invokeSuspend(Unit.INSTANCE);
    }
}
