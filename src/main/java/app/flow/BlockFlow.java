package app.flow;

import c7.p_2;

import r6.k_2;

/** Flow built from a block that takes a collector and a continuation */
public final class BlockFlow<T> extends x9.a_2<T> {
	/** The block this flow was built from */
	public final p_2<FlowCollector<? super T>, u6.d_2<? super k_2>, Object> block;

	public BlockFlow(p_2<? super FlowCollector<? super T>, ? super u6.d_2<? super k_2>, ? extends Object> block) {
		// The unchecked cast only changes the generic type; the same block object is stored, not
		// wrapped.
		this.block = (p_2<FlowCollector<? super T>, u6.d_2<? super k_2>, Object>) (p_2) block;
	}
}
