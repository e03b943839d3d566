/*
 * Checks page navigation, toolbar colouring and AspectRatioImageView sizing under Robolectric.
 * entry finds an options-menu item by title. open selects it, builds the activity from the intent
 * this started and runs Host, so each page is reached by the menu. measure puts an
 * AspectRatioImageView with a 100x50 image in a 400x400 FrameLayout carrying the recycler id,
 * measures it with the given specs and returns its width and height.
 */
package com.veltetro.masterankolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Before
    public void setUp() {
        Host.start();
    }

    private static MenuItem entry(final Activity page, final String title) {
        final Menu menu = shadowOf(page).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        // Fails the test with the missing title instead of returning null.
        throw new AssertionError("no menu entry " + title);
    }

    private static Activity open(final Activity from, final String title) throws Exception {
        from.onOptionsItemSelected(entry(from, title));
        final Intent intent = shadowOf(from).getNextStartedActivity();
        final Activity page = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Host.run();
        return page;
    }

    @Test
    public void everyPageIsReachableFromTheLauncher() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
        final Audio207199 songs = Host.launch(Audio207199.class);
        // The launcher page has no Up arrow. The pages opened from it use Up to return here.
        assertEquals(0, songs.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
        final Activity mix = open(songs, "Mix");
        assertTrue(mix instanceof Audio207200);
        assertEquals("Mix", mix.getTitle().toString());
        final Activity radio = open(mix, "Radio");
        assertTrue(radio instanceof Audio207201);
        assertEquals("Radio", radio.getTitle().toString());
        // Up goes back to the first page.
        assertTrue(radio.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        assertEquals(Audio207199.class.getName(),
                shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        // Going up also finishes the radio page instead of stacking the first page on top of it.
        assertTrue(radio.isFinishing());
    }

    @Test
    public void toolbarSwatchColoursThePlayerBar() {
        final Audio207200 mix = Host.launch(Audio207200.class);
        final int primary = mix.getColor(R.color.primary);
        assertEquals(primary, ((ColorDrawable) mix.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(primary, ((ColorDrawable) mix.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((android.widget.TextView) mix.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    private static int[] measure(final String fit, final float widthRatio, final int widthSpec,
            final int heightSpec) {
        // A bare activity supplies the context and theme for the attribute set. It is not one of
        // the app's pages.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit).addAttribute(R.attr.widthRatio, String.valueOf(widthRatio));
        // parentId is set only for a ratio other than 1. With 0.5 the reference is half the
        // parent's 400 pixels, 200, so the 2:1 image gets height 100 while the exact width stays
        // 1000.
        if (widthRatio != 1f) {
            attrs.addAttribute(R.attr.parentId, "@id/recycler");
        }
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        final ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        final FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static int spec(final int size, final int mode) {
        return View.MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void aspectRatioImageViewSizesItselfByItsImageAndParent() {
        final int exactly = View.MeasureSpec.EXACTLY;
        final int atMost = View.MeasureSpec.AT_MOST;
        // An exact width of 200 gives height 200 * 50 / 100 = 100 from the image's 2:1 shape.
        assertEquals("[200, 100]", java.util.Arrays.toString(measure("width", 1f, spec(200, exactly),
                spec(1000, atMost))));
        // An exact height of 100 gives width 100 * 100 / 50 = 200. The AT_MOST width of 1000 is
        // not filled.
        assertEquals("[200, 100]", java.util.Arrays.toString(measure("height", 1f, spec(1000, atMost),
                spec(100, exactly))));
        // Width 300 would need height 150, which exceeds the 100 limit. So height 100 decides and
        // the width becomes 200.
        assertEquals("[200, 100]", java.util.Arrays.toString(measure("width|height", 1f, spec(300, atMost),
                spec(100, atMost))));
        // In a scrolling container the height is not limited.
        assertEquals("[300, 150]", java.util.Arrays.toString(measure("width|height", 1f, spec(300, atMost),
                spec(0, View.MeasureSpec.UNSPECIFIED))));
        // The height follows half the parent's 400 pixels, not the 1000 the view is given.
        assertEquals("[1000, 100]", java.util.Arrays.toString(measure("width", 0.5f, spec(1000, exactly),
                spec(1000, atMost))));
    }
}
