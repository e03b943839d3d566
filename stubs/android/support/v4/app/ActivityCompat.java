// Stand-in for the support library's ActivityCompat (support-v4): hands on to the framework's Activity calls.
package android.support.v4.app;

import android.app.Activity;

/**
 * These calls need API 23, unlike ActivityCompat, which also serves older devices.
 */
public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
