/*
 * Binding for a page with a back view, a title, a progress text and a WebView. The constructor
 * resolves all four from the root by id, and the fields never change afterwards. No variables are
 * declared, so the binding only gives typed view access.
 */
package com.vallevan.system.moffice.databinding;
import com.vallevan.system.moffice.R;
import com.vallevan.system.moffice.BR;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
public class ActivityPolicyBinding extends android.databinding.ViewDataBinding  {

    // views
    @NonNull
    public final android.view.View headerBack;
    @NonNull
    public final android.widget.TextView headerTitle;
    @NonNull
    public final android.widget.TextView progressTV;
    @NonNull
    public final android.webkit.WebView webview;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public ActivityPolicyBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // The third argument is the number of observed local fields, which is 0 here.
        super(bindingComponent, root, 0);
        this.headerBack = (android.view.View) root.findViewById(R.id.header_back);
        this.headerTitle = (android.widget.TextView) root.findViewById(R.id.header_title);
        this.progressTV = (android.widget.TextView) root.findViewById(R.id.progressTV);
        this.webview = (android.webkit.WebView) root.findViewById(R.id.webview);
    }

    @NonNull
    public static ActivityPolicyBinding bind(@NonNull View view) {
        // Creates a new binding on every call and passes no binding component.
        return new ActivityPolicyBinding(null, view);
    }
}
