package app.sync;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.reflect.jvm.internal.impl.descriptors.ValueParameterDescriptor;

/**
 * Single-argument function that maps its argument to a value read from it
 */
public final class ValueSelector extends Lambda implements Function1 {
	public static final ValueSelector instance = new ValueSelector();

	public ValueSelector() {
		super(1);
	}

	@Override
	public Object invoke(Object o) {
		// Any argument that is not a ValueParameterDescriptor throws ClassCastException here.
		ValueParameterDescriptor it = (ValueParameterDescriptor) o;
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(it, "it");
		return it.declaresDefaultValue();
	}
}
