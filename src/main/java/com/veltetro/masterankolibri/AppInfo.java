package com.veltetro.masterankolibri;

import android.content.Context;

/**
 * Facts about the app.
 */
public final class AppInfo {
    /**
     * Returns the accent color of the app's theme.
     *
     * @param context context
     * @return accent color
     */
    static int getAccentColor(final Context context) {
        // Read from android:colorAccent of the given context's theme on every call, so a context
        // with a different theme gives its own color.
        return ThemeUtil.getAttrColor(context, android.R.attr.colorAccent);
    }

    /**
     * Returns the app's name.
     *
     * @param context context
     * @param color accent color the name is shown in
     * @return app name
     */
    static String getName(final Context context, final int color) {
        // The name is the application label from the manifest.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
