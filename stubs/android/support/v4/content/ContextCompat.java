// Stand-in for the support library's ContextCompat (support-v4): hands on to Context.checkSelfPermission.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /**
     * Needs API 23; the support class works on every level.
     */
    public static int checkSelfPermission(final Context context, final String permission) {
        return context.checkSelfPermission(permission);
    }
}
