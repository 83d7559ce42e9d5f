package app.ovpn.download;

import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/**
 * Reports the fetch result to onUpdated, then runs onFinished; RetrieveUpdateTask launches it on the main dispatcher.
 */
@DebugMetadata(
    c = "com.selralor.eclipsevpn.downloads.UpdateRetriever$retrieveUpdate$8$1",
    f = "UpdateRetriever.kt",
    l = {},
    m = "invokeSuspend"
)
public final class RetrieveUpdateTaskNotifier extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public RetrieveUpdateTaskNotifier(Continuation<? super RetrieveUpdateTaskNotifier> continuation) {
        super(2, (Continuation) continuation);
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new RetrieveUpdateTaskNotifier((Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // The callback and code are read at run time, so a later retrieveUpdate call's callback
        // gets the result.
        Function1<? super Integer, Unit> transform = UpdateRetriever.onUpdated;
        int i = UpdateRetriever.lastResultCode;
        transform.invoke(Integer.valueOf(i));
        UpdateRetriever.onFinished.invoke();
        return Unit.INSTANCE;
    }

    // Does the same work as invokeSuspend directly, without going through create.
    @Override
    public Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        RetrieveUpdateTaskNotifier retrieveUpdateTaskNotifier = new RetrieveUpdateTaskNotifier((Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        ResultKt.throwOnFailure(unit);
        Function1<? super Integer, Unit> transform = UpdateRetriever.onUpdated;
        int i = UpdateRetriever.lastResultCode;
        transform.invoke(Integer.valueOf(i));
        UpdateRetriever.onFinished.invoke();
        return unit;
    }
}
