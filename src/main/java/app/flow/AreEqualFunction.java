package app.flow;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

/**
 * Function of two arguments that tells whether they are equal
 */
public final class AreEqualFunction extends Lambda implements Function2 {
	public static final AreEqualFunction instance = new AreEqualFunction();

	public AreEqualFunction() {
		super(2);
	}

	@Override
	public Object invoke(Object a, Object b) {
		// Both arguments are passed on unchanged and in the same order.
		return kotlin.jvm.internal.Intrinsics.areEqual(a, b);
	}
}
