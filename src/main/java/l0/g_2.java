/*
 * Declares one callback, a, taking a view and an instance of one of the seven empty subclasses of
 * its nested a_2.
 */
package l0;

import android.view.View;

public interface g_2 {
  boolean a(View v, a_2 spanKind);

  abstract class a_2 {}

  final class d_2 extends a_2 {}

  final class f_2 extends a_2 {}

  final class e extends a_2 {}

  final class h_2 extends a_2 {}

  final class g_3 extends a_2 {}

  final class c_2 extends a_2 {}

  final class b_2 extends a_2 {}
}
