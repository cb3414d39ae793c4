package app.resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves theme attributes of a context or a view.
 */
public class AttrResolver {

    /**
     * Returns the attribute's value in the context's theme, or null when the theme lacks it.
     */
    public static TypedValue resolveTypedValue(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /**
     * A boolean attribute, or defaultValue when the theme lacks it.
     */
    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue typedValue = resolveTypedValue(context, attr);
        return typedValue != null && typedValue.type == TypedValue.TYPE_INT_BOOLEAN
                ? typedValue.data != 0
                : defaultValue;
    }

    /**
     * The attribute's value; throws when the theme lacks it, naming the caller in the message.
     */
    public static int resolveResourceId(Context context, int attr, String errorMessageComponent) {
        TypedValue typedValue = resolveTypedValue(context, attr);
        if (typedValue == null) {
            throw new IllegalArgumentException(String.format(
                    "%1$s requires a value for the %2$s attribute to be set in your app theme.",
                    errorMessageComponent, context.getResources().getResourceName(attr)));
        }
        return typedValue.data;
    }

    /**
     * The attribute's value in the view's theme; throws when the theme lacks it.
     */
    public static int resolveViewAttribute(View view, int attr) {
        return resolveResourceId(view.getContext(), attr, view.getClass().getCanonicalName());
    }
}
