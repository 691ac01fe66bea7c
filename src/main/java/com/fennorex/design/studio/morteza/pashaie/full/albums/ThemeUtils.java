package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Theme look-ups for the screens' toolbar and controls.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme names, or 0 when the theme does not set it.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, white when it has none.
     */
    static int getForegroundColor(Context themedContext) {
        ColorStateList color = textColor(themedContext, android.R.attr.textColorPrimary);
        return color != null ? color.getDefaultColor() : Color.WHITE;
    }

    /**
     * The theme's secondary text colour, activeColor when it has none.
     */
    static int getInactiveColor(Context themedContext, int activeColor) {
        ColorStateList color = textColor(themedContext, android.R.attr.textColorSecondary);
        return color != null ? color.getDefaultColor() : activeColor;
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    private static ColorStateList textColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }
}
