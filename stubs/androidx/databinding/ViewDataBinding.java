/*
 * Stand-in for androidx.databinding.ViewDataBinding (data-binding runtime, which no registry
 * serves): the base of the binding classes, holding the inflated root view.
 */
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    /** Sets the variable with the given id; false when this binding has no such variable. */
    public abstract boolean setVariable(int variableId, Object value);

    /** Applies the variables set so far to the views now. */
    public abstract void executePendingBindings();
}
