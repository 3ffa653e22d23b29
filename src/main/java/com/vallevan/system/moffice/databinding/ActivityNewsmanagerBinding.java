/*
 * Binding for a layout with an empty-state image, a back view and a RecyclerView. Each view is
 * looked up once by id from the root in the constructor. The binding declares no variables, so it
 * only gives typed access to these views.
 */
package com.vallevan.system.moffice.databinding;
import com.vallevan.system.moffice.R;
import com.vallevan.system.moffice.BR;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
public class ActivityNewsmanagerBinding extends android.databinding.ViewDataBinding  {

    // views
    @NonNull
    public final android.widget.ImageView emptyImg;
    @NonNull
    public final android.view.View headerBack;
    @NonNull
    public final android.support.v7.widget.RecyclerView recycleviewList;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public ActivityNewsmanagerBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // The third argument is the count of observed local fields, and it is 0 because nothing is
        // bound.
        super(bindingComponent, root, 0);
        this.emptyImg = (android.widget.ImageView) root.findViewById(R.id.empty_img);
        this.headerBack = (android.view.View) root.findViewById(R.id.header_back);
        this.recycleviewList = (android.support.v7.widget.RecyclerView) root.findViewById(R.id.recycleview_list);
    }

    @NonNull
    public static ActivityNewsmanagerBinding bind(@NonNull View view) {
        // Each call builds a new binding with no binding component; the view must already contain
        // the ids looked up above.
        return new ActivityNewsmanagerBinding(null, view);
    }
}
