package app.ovpn.download;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.ResultKt;
import androidx.preference.PreferenceManager;

import prefs.PrefKeys;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

import com.selralor.eclipsevpn.downloads.ServerState;

import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.LogCategory;
import app.logging.Log2;

import kotlin.ExceptionsKt;
import kotlin.Pair;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;

import kotlinx.coroutines.internal.MainDispatcherLoader;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/**
 * Background job: fetches server state, applies it, records the result code, then notifies the
 * callbacks and queued listeners.
 */
@DebugMetadata(c = "com.selralor.eclipsevpn.downloads.UpdateRetriever$retrieveUpdate$8", f = "UpdateRetriever.kt", l = {}, m = "invokeSuspend")
public final class RetrieveUpdateTask extends SuspendLambda implements Function2<Object, Object, Object>
{
    public Object scope;

    public final Context context;

    public RetrieveUpdateTask(Context context, Continuation<? super RetrieveUpdateTask> continuation) {
        super(2, (Continuation) continuation);
        this.context = context;
    }

    @Override
    public final Continuation<Unit> create(final Object scope, final Continuation<?> continuation) {
        final RetrieveUpdateTask retrieveUpdateTask = new RetrieveUpdateTask(context, (Continuation) continuation);
        retrieveUpdateTask.scope = scope;
        return (Continuation<Unit>) (Continuation) retrieveUpdateTask;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        ResultKt.throwOnFailure(o);
        final CoroutineScope coroutineScope = (CoroutineScope)this.scope;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final UpdateRetriever instance = UpdateRetriever.instance;
        // Reset first, so a fetch that throws leaves 404 as the reported code.
        UpdateRetriever.lastResultCode = 404;
        try {
            final Pair<Integer, ServerState> fetchServerState = VpnConfigLoader.instance.fetchServerState(context);
            final int intValue = ((Number) fetchServerState.getFirst()).intValue();
            final ServerState serverState = fetchServerState.getSecond();
            // Without a state, only the returned code is recorded.
            if (serverState != null) {
                // Cleared before applying; applyServerState sets it again when the server's stamp
                // is newer.
                PrefKeys.set(preferences, PrefKeys.sendDebugLogs, Boolean.FALSE);
                UpdateRetriever.applyServerState(instance, preferences, context, serverState);
            }
            UpdateRetriever.lastResultCode = intValue;
        }
        catch (Exception ex) {
            // The exception is logged and not rethrown, so the notifications below still run.
            Log2.log(LogCategory.BOOTSTRAP_REQUEST, 1, ex.getMessage(), ExceptionsKt.stackTraceToString(ex));
        }
        // Stored so that retrieveUpdate can cancel and restart it while this job is active.
        UpdateRetriever.notifyJob = BuildersKt.launch(coroutineScope, MainDispatcherLoader.dispatcher, CoroutineStart.DEFAULT, new RetrieveUpdateTaskNotifier(null));
        // Listeners run on this IO thread; iterating a CopyOnWriteArrayList walks a snapshot.
        for (Function1<Integer, Unit> transform : (CopyOnWriteArrayList<Function1<Integer, Unit>>) (CopyOnWriteArrayList) UpdateRetriever.listeners) {
            final int resultCode = UpdateRetriever.lastResultCode;
            transform.invoke(resultCode);
        }
        ((CopyOnWriteArrayList) UpdateRetriever.listeners).clear();
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object o, Object o2) {
        return ((RetrieveUpdateTask)(Continuation)this.create((Object)o, (Continuation<?>)o2)).invokeSuspend(Unit.INSTANCE);
    }
}
