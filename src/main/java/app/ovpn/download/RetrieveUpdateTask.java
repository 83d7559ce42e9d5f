/*
 * Coroutine body that fetches the server state once and publishes the outcome. It resets
 * UpdateRetriever.lastResultCode to 404, asks VpnConfigLoader for a pair of status code and state,
 * applies any returned state through UpdateRetriever.applyServerState, and stores the code. It
 * then launches RetrieveUpdateTaskNotifier on the main dispatcher to pass the code to onUpdated,
 * calls each queued listener with the same code, and empties the listener list.
 */
package app.ovpn.download;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.a0_2;
import androidx.preference.PreferenceManager;

import prefs.PrefKeys;

import functions.BinaryFunction;
import functions.Transform;

import com.selralor.eclipsevpn.downloads.ServerState;

import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.LogCategory;
import app.logging.Log2;

import core.Pair2;
import core.Unit;

import continuation.Continuation;

import coroutines.CoroutineScope;

import dispatchers.MainDispatcherLoader;

import launcher.Builders;

import suspending.DebugMetadata;
import suspending.SuspendLambda;

@DebugMetadata(c = "com.selralor.eclipsevpn.downloads.UpdateRetriever$retrieveUpdate$8", f = "UpdateRetriever.kt", l = {}, m = "invokeSuspend")
public final class RetrieveUpdateTask extends SuspendLambda implements BinaryFunction
{
    // Coroutine scope set by create; invokeSuspend casts it to CoroutineScope to launch the
    // notifier.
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
        a0_2.R0(o);
        final CoroutineScope coroutineScope = (CoroutineScope)this.scope;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final UpdateRetriever instance = UpdateRetriever.instance;
        // This is set before the fetch, so a thrown exception leaves 404 as the reported result
        // instead of the previous run's code.
        UpdateRetriever.lastResultCode = 404;
        try {
            final Pair2<Integer, ServerState> fetchServerState = VpnConfigLoader.instance.fetchServerState(context);
            final int intValue = ((Number) fetchServerState.first).intValue();
            final ServerState serverState = fetchServerState.second;
            // A null state means there is nothing to apply, but the status code is still recorded.
            if (serverState != null) {
                PrefKeys.set(preferences, PrefKeys.sendDebugLogs, Boolean.FALSE);
                UpdateRetriever.applyServerState(instance, preferences, context, serverState);
            }
            UpdateRetriever.lastResultCode = intValue;
        }
        catch (Exception ex) {
            // Failures are only logged, and control falls through, so listeners are still called,
            // with 404.
            Log2.INSTANCE.logError(LogCategory.BOOTSTRAP_REQUEST, 1, ex.getMessage(), a0_2.N0(ex));
        }
        UpdateRetriever.notifyJob = Builders.launch(coroutineScope, MainDispatcherLoader.dispatcher, 0, new RetrieveUpdateTaskNotifier(null), 2, null);
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener added during the loop
        // is not called here but is removed by the clear that follows.
        for (Transform<Integer, Unit> transform : (CopyOnWriteArrayList<Transform<Integer, Unit>>) (CopyOnWriteArrayList) UpdateRetriever.listeners) {
            final int resultCode = UpdateRetriever.lastResultCode;
            transform.invoke(resultCode);
        }
        ((CopyOnWriteArrayList) UpdateRetriever.listeners).clear();
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object o, Object o2) {
        return ((RetrieveUpdateTask)this.create((Object)o, (Continuation<?>)o2)).invokeSuspend(Unit.INSTANCE);
    }
}
