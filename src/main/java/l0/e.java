/*
 * Each method forwards directly to the matching AccessibilityRecord getter or setter: b and d
 * handle the vertical axis, and a and c handle the horizontal one.
 */
package l0;

import android.view.accessibility.AccessibilityRecord;

// Accessors for the maximum scroll offsets of an accessibility record.
public class e {

    public static int b(AccessibilityRecord record) {
        return record.getMaxScrollY();
    }

    public static void d(AccessibilityRecord record, int maxScrollY) {
        record.setMaxScrollY(maxScrollY);
    }

    public static int a(AccessibilityRecord record) {
        return record.getMaxScrollX();
    }

    public static void c(AccessibilityRecord record, int maxScrollX) {
        record.setMaxScrollX(maxScrollX);
    }
}
