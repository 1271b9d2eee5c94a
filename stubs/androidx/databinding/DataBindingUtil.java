/*
 * Stand-in for androidx.databinding.DataBindingUtil (data-binding runtime, which no registry
 * serves). It inflates a layout and hands back its binding class, found the way the data-binding
 * compiler names it: the root tag "layout/<name>_0" gives <app package>.databinding.<Name>Binding,
 * whose static bind(View) makes the binding.
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        T binding = bind(root);
        if (binding != null && attachToParent && parent != null) {
            parent.addView(root);
        }
        return binding;
    }

    /** The binding of a data-bound root view, or null for a layout without binding. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root) {
        Object tag = root.getTag();
        if (!(tag instanceof String) || !((String) tag).startsWith("layout/")) {
            return null;
        }
        String name = ((String) tag).substring("layout/".length(), ((String) tag).lastIndexOf('_'));
        StringBuilder className = new StringBuilder(root.getContext().getPackageName()).append(".databinding.");
        for (String part : name.split("_")) {
            className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        className.append("Binding");
        try {
            return (T) Class.forName(className.toString()).getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding class " + className + " for " + tag, e);
        }
    }
}
