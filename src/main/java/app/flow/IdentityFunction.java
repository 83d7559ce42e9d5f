package app.flow;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

/**
 * Function that simply transforms the element into itself without changing it
 */
public final class IdentityFunction extends Lambda<Object> implements Function1<Object, Object> {
	public static final IdentityFunction instance = new IdentityFunction();

	public IdentityFunction() {
		super(1);
	}

	@Override
	public final Object invoke(Object it) {
		// Returns the same reference, so nothing is copied and null stays null.
		return it;
	}
}
