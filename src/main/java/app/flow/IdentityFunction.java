package app.flow;

import c7.l_2;

import d7.i_2;

/**
 * Function that simply transforms the element into itself without changing it
 */
public final class IdentityFunction extends i_2<Object> implements l_2<Object, Object> {
	public static final IdentityFunction instance = new IdentityFunction();

	public IdentityFunction() {
		super(1);
	}

	@Override
	public final Object u(Object it) {
		// Returns the same reference, so nothing is copied and null stays null.
		return it;
	}
}
