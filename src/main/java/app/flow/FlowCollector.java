package app.flow;

import r6.k_2;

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
    public Object emit(T value, u6.d_2<? super k_2> sam);
}
