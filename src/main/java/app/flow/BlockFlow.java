package app.flow;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

/** Flow built from a block that takes a collector and a continuation */
public final class BlockFlow<T> extends kotlinx.coroutines.flow.AbstractFlow<T> {
	/** The block this flow was built from */
	public final Function2<FlowCollector<? super T>, kotlin.coroutines.Continuation<? super Unit>, Object> block;

	public BlockFlow(Function2<? super FlowCollector<? super T>, ? super kotlin.coroutines.Continuation<? super Unit>, ? extends Object> block) {
		// The unchecked cast only changes the generic type; the same block object is stored, not
		// wrapped.
		this.block = (Function2<FlowCollector<? super T>, kotlin.coroutines.Continuation<? super Unit>, Object>) (Function2) block;
	}

	@Override
	public Object collectSafely(kotlinx.coroutines.flow.FlowCollector<? super T> collector, kotlin.coroutines.Continuation<? super Unit> sam) {
		return block.invoke(collector::emit, sam);
	}
}
