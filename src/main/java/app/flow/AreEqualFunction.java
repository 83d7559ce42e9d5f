package app.flow;

import c7.p_2;

import d7.i_2;

/**
 * Function of two arguments that tells whether they are equal
 */
public final class AreEqualFunction extends i_2 implements p_2 {
	public static final AreEqualFunction instance = new AreEqualFunction();

	public AreEqualFunction() {
		super(2);
	}

	@Override
	public Object s(Object a, Object b) {
		// Both arguments are passed on unchanged and in the same order.
		return o3.a_2.a(a, b);
	}
}
