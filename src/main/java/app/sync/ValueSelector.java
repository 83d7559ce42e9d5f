package app.sync;

import c7.l_2;

import d7.i_2;

import s7.j_2;

/**
 * Single-argument function that maps its argument to a value read from it
 */
public final class ValueSelector extends i_2 implements l_2 {
	public static final ValueSelector instance = new ValueSelector();

	public ValueSelector() {
		super(1);
	}

	@Override
	public Object u(Object o) {
		// Any argument that is not a j_2 throws ClassCastException here.
		j_2 it = (j_2) o;
		o3.a_2.e(it, "it");
		return it.c();
	}
}
