/*
 * Stand-in for the data binding runtime's ViewDataBinding (android.databinding, the
 * databinding-library AAR), which is not served here. A binding holds the root view of its
 * layout; the generated binding classes find their views from it.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View mRoot;

    /**
     * Only root is kept here; the real class also uses the other two arguments.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
