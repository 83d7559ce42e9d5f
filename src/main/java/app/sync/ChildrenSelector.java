package app.sync;

import java.util.Collection;

import kotlin.collections.EmptyList;

/** Selector that returns the children of the current node */
public final class ChildrenSelector implements kotlin.reflect.jvm.internal.impl.utils.DFS.Neighbors {
	/** If set, children are taken from a node derived from the current one instead of the current node itself */
	public final boolean unwrapCurrent;

	public ChildrenSelector(boolean unwrapCurrent) {
		this.unwrapCurrent = unwrapCurrent;
	}

	@Override
	public Iterable getNeighbors(Object o) {
		kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor current = (kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor) o;
		// A null current, a null derived node and a null child collection all fall back to
		// returning EmptyList.INSTANCE.
		kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor file = unwrapCurrent ? (current != null ? current.getOriginal() : null) : current;
		Collection children = file != null? file.getOverriddenDescriptors() : null;
		return children != null ? children : EmptyList.INSTANCE;
	}
}
