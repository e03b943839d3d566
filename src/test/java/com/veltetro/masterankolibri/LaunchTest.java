/*
 * Launches the first page through Host. It checks the page title and that the recycler's ListView
 * holds exactly three rows, in the order Sunrise, Meadow, Evening.
 */
package com.veltetro.masterankolibri;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherPageListsItsTracks() {
        // Must run before the launch so the page's bind to the audio service finds a registered
        // binder.
        Host.start();
        final Audio207199 page = Host.launch(Audio207199.class);
        assertEquals("Songs", page.getTitle().toString());
        final ListView list = (ListView) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(3, list.getChildCount());
        assertEquals("Sunrise", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Meadow", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Evening", ((TextView) list.getChildAt(2)).getText().toString());
    }
}
