// Stand-in for the data-binding runtime's ViewDataBinding (androidx.databinding is not served
// here), with the members that ProxyAppAdapter and the app's binding class
// (bindings/ProxyAppExclusionRowItemBinding) use.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    /** The root view of the bound layout. */
    private final View root;

    private boolean pending = true;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /** Applies the variables set since the last call to the views. */
    public void executePendingBindings() {
        if (pending) {
            pending = false;
            executeBindings();
        }
    }

    /** Marks the views out of date after a variable changed. */
    protected void requestRebind() {
        pending = true;
    }

    protected abstract void executeBindings();
}
