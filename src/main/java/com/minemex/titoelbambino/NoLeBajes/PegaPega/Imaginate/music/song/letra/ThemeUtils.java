/*
 * Reads attributes from a context's theme: resource ids through resolveAttribute, and colours
 * through a one-entry styled-attribute array that getColor reads and recycles. createThemedContext
 * wraps a context so that these lookups see another theme layered over its own.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute or
        // resource ends at the final resource id; a false result means the theme has no such
        // attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context whose theme is the given theme applied over the context's own.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, black when the theme has none.
     */
    public static int getTextColorPrimary(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme has none.
     */
    public static int getTextColorSecondary(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour the theme attribute holds, 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * A colour state list attribute gives its default colour.
     */
    private static int getColor(Context context, int attr, int fallback) {
        // The array holds just one attribute, so its value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        // The colour is copied out before recycling because a recycled typed array can no longer
        // be read.
        a.recycle();
        return color;
    }
}
