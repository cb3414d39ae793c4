/*
 * Static helpers that turn theme attributes into color values through AttrResolver and mix colors
 * with ColorUtils; blendViewColors resolves two attributes and hands them to blendColors.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import app.resources.AttrResolver;

public class ThemeColors {
    public static int resolveAttribute(Context context, int attr, int currentColor) {
        TypedValue color = AttrResolver.resolveTypedValue(context, attr);
        // The resolved value's raw data is returned as the color; a null lookup yields
        // currentColor.
        return color != null ? color.data : currentColor;
    }

    public static int resolveResourceId(Context context, int attr, String errorMessageComponent) {
        return AttrResolver.resolveResourceId(context, attr, errorMessageComponent);
    }

    public static int resolveViewAttribute(View view, int attr) {
        return AttrResolver.resolveViewAttribute(view, attr);
    }

    public static int resolveViewAttributeOr(View view, int attr, int fallback) {
        return resolveAttribute(view.getContext(), attr, fallback);
    }

    public static int compositeColors(int background, int foreground) {
        // Takes background first but passes foreground first, which is the order ColorUtils
        // expects.
        return ColorUtils.compositeColors(foreground, background);
    }

    public static int blendColors(int background, int foreground, float alpha) {
        // Scales the foreground's alpha before compositing. For example, an opaque foreground with
        // alpha 0.5 gets Math.round(127.5) = 128.
        int foregroundAlpha = Math.round(Color.alpha(foreground) * alpha);
        return compositeColors(background, ColorUtils.setAlphaComponent(foreground, foregroundAlpha));
    }

    public static int blendViewColors(View view, int backgroundAttr, int foregroundAttr, float alpha) {
        return blendColors(resolveViewAttribute(view, backgroundAttr), resolveViewAttribute(view, foregroundAttr), alpha);
    }
}
