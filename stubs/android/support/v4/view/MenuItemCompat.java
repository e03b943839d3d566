// Stand-in for the support library's MenuItemCompat (support-v4), called by its shrunk names:
// b() expands the item's action view (the refresh progress), a() collapses it.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean b(final MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(final MenuItem item) {
        return item.collapseActionView();
    }
}
