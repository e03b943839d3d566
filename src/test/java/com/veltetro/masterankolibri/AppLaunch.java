/*
 * Starts the app under Robolectric as a launcher would. It builds the activity named by the
 * package's launch intent, runs what that starts and lets 1.5 s of playback pass. It then prints
 * the page title, each track row, the player's title and times and whether pause or play shows.
 * Finally it draws the window's decor view into a bitmap and writes it as a PNG.
 */
package com.veltetro.masterankolibri;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches the launcher page, prints what the screen shows and saves a screenshot.
 * Not a test (no *Test name): RunApp runs it through `mvn -q test-compile exec:java@run-app`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {
    @Test
    public void start() throws Exception {
        Host.start();
        // The entry activity is looked up from the package's launch intent, so this follows
        // whichever activity the package declares.
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final Activity page = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        Host.run();
        Host.play(1500);
        System.out.println("Page: " + page.getTitle());
        // Expects the recycler's first child to be a ListView whose children are TextViews, one
        // per track.
        final ListView list = (ListView) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  track " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
        }
        System.out.println("Player: " + text(page, R.id.track_title) + "  " + text(page, R.id.time_current)
                + " / " + text(page, R.id.time_total) + "  ["
                + (page.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + "]");
        final View decor = page.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final File out = new File("target", "screenshot.png");
        // Creates the target directory if absent so the stream can open. PNG is lossless, so the
        // quality of 100 has no effect.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static CharSequence text(final Activity page, final int id) {
        return ((TextView) page.findViewById(id)).getText();
    }
}
