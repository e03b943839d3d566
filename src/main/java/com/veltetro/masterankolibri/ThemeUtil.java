package com.veltetro.masterankolibri;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from themes.
 */
public final class ThemeUtil {
    /**
     * Returns the color of a theme attribute.
     *
     * @param context context whose theme is read
     * @param attr attribute
     * @return color, or 0 if the theme has none
     */
    static int getAttrColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed. A false result means the theme lacks the
        // attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A color resource reference is looked up, and an inline color is already in data. The 0
        // fallback cannot be told apart from transparent black.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /**
     * Returns the resource id a theme attribute refers to.
     *
     * @param context context whose theme is read
     * @param attr attribute
     * @return resource id, or 0 if none
     */
    static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * Returns the primary color of the context's theme with a theme overlay applied.
     *
     * @param context context
     * @param themeResId theme overlay
     * @return color
     */
    static int getThemeColor(final Context context, final int themeResId) {
        // Working on a fresh copy keeps the overlay off the context's own theme.
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        final TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(R.attr.colorPrimary, value, true)) {
            return Color.BLACK;
        }
        // The resource is read against the overlaid theme, so colors that depend on the theme
        // follow the overlay.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, theme) : value.data;
    }

    /**
     * Returns white on a dark color, black on a light one.
     *
     * @param color background color
     * @return readable text color
     */
    static int getContrastColor(final int color) {
        // Alpha is ignored. Pure green (0,255,0) gives 0.587, which is over 0.5, so it gets black
        // text. Pure blue gives 0.114, so it gets white.
        final double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Returns a color halfway between a color and the background.
     *
     * @param background background color
     * @param color color to mute
     * @return muted color
     */
    static int getMutedColor(final int background, final int color) {
        // The color's alpha is kept and the background's is ignored. Averages truncate, so red 255
        // with 0 gives 127.
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }
}
