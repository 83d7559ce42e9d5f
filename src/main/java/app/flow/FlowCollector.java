package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Flow collector
 *
 * @param <T> type of value being collected
 */
public interface FlowCollector<T> {
    /**
     * Emits valued to be collected
     *
     * @param value an element, emitted by the flow
     * @param sam   continuation of the call
     */
    public Object emit(T value, Continuation<? super Unit> sam);
}
