/*
 * Resolves a theme attribute to a style resource, wraps a context in that style and reads its
 * primary and secondary text colours, falling back to fixed values when the theme gives none.
 */
package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours of a theme overlay, such as the toolbar's.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, 0 if none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value. The result
        // is 0 when resolution fails.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int styleRes) {
        // A style of 0, as resolveAttribute returns on failure, leaves the context unwrapped.
        return styleRes == 0 ? context : new ContextThemeWrapper(context, styleRes);
    }

    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getTintColor(Context themed, int color) {
        // The fallback keeps the RGB of color and sets alpha to 0x8A, for example 0xFF2196F3
        // becomes 0x8A2196F3.
        return getColor(themed, android.R.attr.textColorSecondary, (color & 0x00FFFFFF) | 0x8A000000);
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the array is returned to the pool even if getColor throws.
            a.recycle();
        }
    }
}
