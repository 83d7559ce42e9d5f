package app.sync;

import c7.l_2;

import d7.t_2;

public final class FirstMatchHolder extends o9.a_2.b_2 {
	/**
	 * Holder of the first node accepted by the predicate, won't be changed after
	 * it's set to non-null value
	 */
	public final t_2<s7.b_2> holder;

	/**
	 * Predicate a node has to satisfy to be stored in the holder
	 */
	public final l_2<s7.b_2, Boolean> predicate;

	public FirstMatchHolder(t_2<s7.b_2> holder, l_2<? super s7.b_2, Boolean> predicate) {
		super();
		this.holder = holder;
		this.predicate = (l_2<s7.b_2, Boolean>) predicate;
	}

	@Override
	public boolean c(Object current) {
		o3.a_2.e((s7.b_2) current, "current");
		// True only while nothing has been stored in the holder yet.
		return this.holder.o == null;
	}

	@Override
	public Object a() {
		return this.holder.o;
	}

	@Override
	public void b(Object o) {
		s7.b_2 current = (s7.b_2) o;
		o3.a_2.e(current, "current");
		// Testing the holder first keeps the first accepted node and skips the predicate for all
		// later nodes.
		if (this.holder.o == null && this.predicate.u(current).booleanValue()) {
			this.holder.o = current;
		}
	}
}
