package app.sync;

import java.util.Collection;

import s6.q_2;

/** Selector that returns the children of the current node */
public final class ChildrenSelector implements o9.a_2.c_2 {
	/** If set, children are taken from a node derived from the current one instead of the current node itself */
	public final boolean unwrapCurrent;

	public ChildrenSelector(boolean unwrapCurrent) {
		this.unwrapCurrent = unwrapCurrent;
	}

	@Override
	public Iterable c(Object o) {
		s7.b_2 current = (s7.b_2) o;
		// A null current, a null derived node and a null child collection all fall back to
		// returning q_2.o.
		s7.b_2 file = unwrapCurrent ? (current != null ? current.a() : null) : current;
		Collection children = file != null? file.g() : null;
		return children != null ? children : q_2.o;
	}
}
