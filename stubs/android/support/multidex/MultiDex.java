// Stand-in for the support library's MultiDex: Android 5 (API 21, the app's minimum) and later load every dex
// file of the app themselves, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(final Context context) {
    }
}
