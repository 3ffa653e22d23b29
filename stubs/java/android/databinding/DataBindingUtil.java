/*
 * Stand-in for the data binding runtime's DataBindingUtil (android.databinding, the
 * databinding-library AAR), which is not served here. setContentView sets the layout on the
 * activity and binds it with the layout's binding class, found as the data binding compiler names
 * it: <app package>.databinding.<LayoutNameInCamelCase>Binding, with a static bind(View).
 */
package android.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        String name = activity.getResources().getResourceEntryName(layoutId);
        StringBuilder className = new StringBuilder(activity.getPackageName()).append(".databinding.");
        for (String part : name.split("_")) {
            if (!part.isEmpty()) {
                className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        className.append("Binding");
        try {
            // The real library uses a generated mapper; this finds the binding class by name.
            return (T) Class.forName(className.toString()).getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no binding class for layout " + name, e);
        }
    }
}
