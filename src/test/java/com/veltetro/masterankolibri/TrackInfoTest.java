package com.veltetro.masterankolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Before
    public void setUp() {
        Host.start();
    }

    /** Opens a track row's context menu and picks the entry of a group, as a long press would. */
    static void pick(final Activity page, final int position, final int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(page);
        PlaybackTest.row(page, position).createContextMenu(menu);
        // Only the first entry of the group is picked; a row without that group fails the test
        // instead of passing without a dialog.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                page.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu entry in group " + group);
    }

    /** A track of the page's list. */
    static AudioItem item(final Activity page, final int position) {
        return (AudioItem) ((TrackListAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter())
                .getItem(position);
    }

    private static boolean trackInfoShown() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog of a running lookup is also a dialog, so it must not count as the
        // track info.
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    private static String shown(final int id) {
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so assertNull checks that the view is hidden, not that its
        // text is empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        // Fields as the asserts read them: 12 listeners, second field online, 40 peak, 100 max, 9
        // unique, 128 kbps; the title after the sixth comma keeps its own comma.
        final String page = "<html><body>12,1,40,100,9,128,Kolibri - Song, live</body></html>";
        try (LoopbackServer server = new LoopbackServer("text/html", page.getBytes(StandardCharsets.UTF_8), 0)) {
            final Audio207201 radio = Host.launch(Audio207201.class);
            item(radio, 0).uri = server.url("/stream");
            // Group 6 is the entry that opens the track info dialog.
            pick(radio, 0, 6);
            Host.await(TrackInfoTest::trackInfoShown);
            // A stream title shows as the station name, a blank line, then the song.
            assertEquals("Kolibri Radio\n\nKolibri - Song, live", shown(R.id.title_text));
            assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                    + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
            assertEquals("Live music around the clock.", shown(R.id.description_text));
            assertNull(shown(R.id.artist_text));
        }
    }

    @Test
    public void badStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        try (LoopbackServer server = new LoopbackServer("text/html",
                "<html>Not a status page</html>".getBytes(StandardCharsets.UTF_8), 0)) {
            final Audio207201 radio = Host.launch(Audio207201.class);
            item(radio, 1).uri = server.url("/stream");
            pick(radio, 1, 6);
            Host.await(TrackInfoTest::trackInfoShown);
            assertEquals("Kolibri Classics", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            // Dismissed so that the next await waits for a newly shown dialog instead of passing
            // at once.
            ShadowDialog.getLatestDialog().dismiss();
            pick(radio, 1, 6);
            Host.await(TrackInfoTest::trackInfoShown);
            assertTrue(trackInfoShown());
            assertEquals("Kolibri Classics", shown(R.id.title_text));
            // One request for two picks: the failed lookup is remembered for the track.
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void fileTrackShowsItsTags() throws Exception {
        final String url = "http://music.masterankolibri.example/sunrise.mp3";
        // No title tag is added, so the shown title does not come from the retriever.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kolibri");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        final Audio207199 songs = Host.launch(Audio207199.class);
        item(songs, 0).uri = url;
        pick(songs, 0, 6);
        Host.await(TrackInfoTest::trackInfoShown);
        assertEquals("Sunrise", shown(R.id.title_text));
        assertEquals("Kolibri", shown(R.id.artist_text));
        assertEquals("Mornings", shown(R.id.album_text));
        assertEquals("2021", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A rising tone.", shown(R.id.description_text));

        // An asset that cannot be opened shows what the playlist knows. (Robolectric prepares a managed
        // dialog only when it creates it, so the shown one is removed first.)
        songs.removeDialog(2);
        item(songs, 1).uri = "missing.wav";
        pick(songs, 1, 6);
        Host.idle();
        assertTrue(trackInfoShown());
        assertEquals("Meadow", shown(R.id.title_text));
        // The artist stays hidden when the asset yields no tags.
        assertNull(shown(R.id.artist_text));
        assertEquals("A steady tone.", shown(R.id.description_text));
    }

    @Test
    public void trackInfoGoesOnAfterRotationWhileThePlaylistReloads() throws Exception {
        final ActivityController<Audio207200> mix = Robolectric.buildActivity(Audio207200.class).setup();
        Host.run();
        pick(mix.get(), 0, 6);
        // The new page asks the playlist manager for its playlist, which has not answered yet, and Android
        // restores the progress dialog (Robolectric restores no managed dialog, so the test shows it).
        mix.recreate();
        mix.get().showDialog(3);
        Host.await(TrackInfoTest::trackInfoShown);
        assertEquals("Evening", shown(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        try (LoopbackServer server = new LoopbackServer("text/html", new byte[4096], 2000)) {
            final Audio207201 radio = Host.launch(Audio207201.class);
            item(radio, 0).uri = server.url("/stream");
            pick(radio, 0, 6);
            Host.idle();
            final Dialog progress = ShadowDialog.getLatestDialog();
            // After idling, the lookup has not finished, so only the progress dialog is up.
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // Kept before cancelling, since cancelling clears pendingTask.
            final LoadTask task = radio.pendingTask;
            progress.cancel();
            Host.idle();
            assertTrue(task.isCancelled());
            assertNull(radio.pendingTask);
            assertFalse(progress.isShowing());
            assertFalse(trackInfoShown());
        }
    }
}
