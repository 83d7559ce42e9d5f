package app.sync;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Ref;

public final class FirstMatchHolder extends kotlin.reflect.jvm.internal.impl.utils.DFS.AbstractNodeHandler {
	/**
	 * Holder of the first node accepted by the predicate, won't be changed after
	 * it's set to non-null value
	 */
	public final Ref.ObjectRef<kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor> holder;

	/**
	 * Predicate a node has to satisfy to be stored in the holder
	 */
	public final Function1<kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor, Boolean> predicate;

	public FirstMatchHolder(Ref.ObjectRef<kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor> holder, Function1<? super kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor, Boolean> predicate) {
		super();
		this.holder = holder;
		this.predicate = (Function1<kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor, Boolean>) predicate;
	}

	@Override
	public boolean beforeChildren(Object current) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter((kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor) current, "current");
		// True only while nothing has been stored in the holder yet.
		return this.holder.element == null;
	}

	@Override
	public Object result() {
		return this.holder.element;
	}

	@Override
	public void afterChildren(Object o) {
		kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor current = (kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor) o;
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(current, "current");
		// Testing the holder first keeps the first accepted node and skips the predicate for all
		// later nodes.
		if (this.holder.element == null && this.predicate.invoke(current).booleanValue()) {
			this.holder.element = current;
		}
	}
}
