/*
 * Coroutine body that RetrieveUpdateTask launches on the main dispatcher; it passes
 * UpdateRetriever.lastResultCode to the onUpdated callback.
 */
package app.ovpn.download;

import androidx.lifecycle.a0_2;

import functions.BinaryFunction;
import functions.Transform;

import core.Unit;

import continuation.Continuation;

import coroutines.CoroutineScope;

import suspending.DebugMetadata;
import suspending.SuspendLambda;

@DebugMetadata(
    c = "com.selralor.eclipsevpn.downloads.UpdateRetriever$retrieveUpdate$8$1",
    f = "UpdateRetriever.kt",
    l = {},
    m = "invokeSuspend"
)
public final class RetrieveUpdateTaskNotifier extends SuspendLambda implements BinaryFunction<CoroutineScope, Continuation<? super Unit>, Object> {
    public RetrieveUpdateTaskNotifier(Continuation<? super RetrieveUpdateTaskNotifier> continuation) {
        super(2, (Continuation) continuation);
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        // The first argument is ignored because the body needs no captured state.
        return (Continuation<Unit>) (Continuation) new RetrieveUpdateTaskNotifier((Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        a0_2.R0(obj);
        Transform<? super Integer, Unit> transform = UpdateRetriever.onUpdated;
        int i = UpdateRetriever.lastResultCode;
        // Both values are read at run time, so the code reported is whatever the last update
        // stored when this coroutine runs, and it goes to whichever callback was set last.
        transform.invoke(Integer.valueOf(i));
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        // This repeats the body of invokeSuspend inline instead of going through create, and the
        // new instance is not otherwise used.
        RetrieveUpdateTaskNotifier retrieveUpdateTaskNotifier = new RetrieveUpdateTaskNotifier((Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        a0_2.R0(unit);
        Transform<? super Integer, Unit> transform = UpdateRetriever.onUpdated;
        int i = UpdateRetriever.lastResultCode;
        transform.invoke(Integer.valueOf(i));
        return unit;
    }
}
