package app.flow;

import kotlin.Unit;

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
    public Object emit(T value, kotlin.coroutines.Continuation<? super Unit> sam);
}
