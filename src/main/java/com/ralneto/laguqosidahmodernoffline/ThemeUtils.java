/*
 * Reads theme attributes through a context. getThemeResId resolves an attribute to a resource id,
 * getThemedContext wraps a context in such a theme, and each colour getter reads one attribute
 * through readColor, with a fallback for when the theme lacks it.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screens' controls, read from the theme.
 */
public class ThemeUtils {
    /** The resource a theme attribute points at, such as a style, or 0 when the theme has none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute is followed to the
        // final resource; an attribute that does not resolve gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text colour of a themed context: the colour of active controls. */
    public static int getTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The secondary text colour of a themed context, or the active colour dimmed. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // The fallback keeps the RGB and sets alpha to half, so 0xFFFFFFFF becomes 0x80FFFFFF.
        return readColor(themed, android.R.attr.textColorSecondary, (activeColor & 0x00ffffff) | 0x80000000);
    }

    public static int getAttrColor(Context context, int attr) {
        return readColor(context, attr, Color.WHITE);
    }

    private static int readColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // Recycled in finally, even if getColor throws, because a TypedArray must be handed
            // back after use.
            array.recycle();
        }
    }
}
