// Stand-in for the data-binding runtime's ViewDataBinding (androidx.databinding is not served
// here), with the members ProxyAppAdapter calls under their shrunk names: I = inflate a layout and
// bind it, G = executePendingBindings, w = the root view. The real runtime finds a layout's binding
// class through a generated mapper; here the layout's root tag names that class.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    /** The root view of the bound layout. */
    public final View w;

    private boolean pending = true;

    protected ViewDataBinding(View root) {
        this.w = root;
    }

    /** Inflates layoutId into parent and returns the binding its root tag names. */
    public static ViewDataBinding I(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                    boolean attachToParent, Object bindingComponent) {
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        try {
            return (ViewDataBinding) Class.forName((String) root.getTag())
                    .getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No binding class for layout " + root.getTag(), e);
        }
    }

    /** Applies the variables set since the last call to the views. */
    public void G() {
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
