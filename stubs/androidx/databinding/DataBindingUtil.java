// Stand-in for the data-binding runtime's DataBindingUtil (androidx.databinding is not served
// here), with the one member ProxyAppAdapter reads: the default component, none.
package androidx.databinding;

public final class DataBindingUtil {
    /** The default binding component: none is set in this app. */
    public static DataBindingComponent a = null;

    private DataBindingUtil() {
    }
}
