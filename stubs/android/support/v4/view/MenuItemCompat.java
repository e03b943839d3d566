// Stand-in for the support library's MenuItemCompat (support-v4): hands on to the framework's MenuItem calls.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean expandActionView(final MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(final MenuItem item) {
        return item.collapseActionView();
    }
}
