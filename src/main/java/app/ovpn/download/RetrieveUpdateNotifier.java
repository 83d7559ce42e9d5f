package app.ovpn.download;

import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/**
 * Reports lastResultCode to onUpdated, then runs onFinished. The main dispatcher launches it when retrieveUpdate
 * restarts a pending notification.
 */
@DebugMetadata(c = "com.selralor.eclipsevpn.downloads.UpdateRetriever$retrieveUpdate$7", f = "UpdateRetriever.kt", l = {}, m = "invokeSuspend")
public final class RetrieveUpdateNotifier extends SuspendLambda implements Function2<Object, Object, Object>
{
    public RetrieveUpdateNotifier(Continuation<? super RetrieveUpdateNotifier> continuation) {
        super(2, (Continuation) continuation);
    }
    @Override
    public final Continuation<Unit> create(final Object o, final Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new RetrieveUpdateNotifier((Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        ResultKt.throwOnFailure(o);
        // Both values are read when this runs, not at launch, so the latest callback and code are
        // used.
        final Function1<? super Integer, Unit> callback = UpdateRetriever.onUpdated;
        final int resultCode = UpdateRetriever.lastResultCode;
        callback.invoke(resultCode);
        // then the caller's onFinished, on the same thread
        UpdateRetriever.onFinished.invoke();
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object o, Object o2) {
        // Builds a fresh instance and runs it right away.
        return ((RetrieveUpdateNotifier)(Continuation)this.create((Object)o, (Continuation<?>)o2)).invokeSuspend(Unit.INSTANCE);
    }
}
