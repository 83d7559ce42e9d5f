package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * A data stream that can be asynchronously {@link #collect collected}
 *
 * @param <T> the type of values emitted by this flow.
 */
public interface Flow<T> {

    /**
     * Collects given flow
     *
     * @param collector flow collector instance
     * @param sam       continuation of the call
     */
    public Object collect(FlowCollector<? super T> collector, Continuation<? super Unit> sam);
}
