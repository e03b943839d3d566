/*
 * Robolectric tests for the playlist managers and the Playlist class. They cover expanding an M3U
 * on a page's first start and reusing the saved file afterwards, a save and load round trip, how a
 * cancel affects each of three managers, repeat and shuffle navigation, and M3U parsing. Before
 * each test, setUp takes the application and calls Host.start(). Tests drive the managers with
 * startService intents and call Host.run() before checking results. Results are read from
 * broadcasts recorded by the shadow application, from shared preferences, or from the static
 * current playlist, so each test sets that playlist itself.
 */
package com.veltetro.masterankolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix for the Audio207200 manager's action and broadcast names; it ends in a dot so
     * "action.X" or "broadcast.X" can be appended. Extras use the separate EXTRA prefix, which has
     * no page segment, so the cancel test reuses it for all three managers.
     */
    private static final String PM = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.";
    private static final String EXTRA = "com.veltetro.masterankolibri.PlaylistManager.extra.";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start();
    }

    /**
     * Scans every broadcast recorded so far and keeps the STATUS of the last PLAYLIST_NOT_LOADED
     * one. It returns null when none was sent, which is why the test clears the recorded
     * broadcasts before a launch it expects to load cleanly.
     */
    private String notLoadedStatus() {
        String status = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PM + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                status = intent.getStringExtra(EXTRA + "STATUS");
            }
        }
        return status;
    }

    /**
     * Throws ClassCastException if the row view is not a TextView.
     */
    private static String rowText(final Audio207200 page, final int position) {
        return ((TextView) PlaybackTest.row(page, position)).getText().toString();
    }

    @Test
    public void expandablePageExpandsItsM3uOnFirstStartThenLoadsTheSavedFile() {
        final Audio207200 page = Host.launch(Audio207200.class);
        // On the first launch no saved file exists yet, so the page is expected to report
        // NOT_FOUND and then show rows expanded from the M3U.
        assertEquals("NOT_FOUND", notLoadedStatus());
        assertEquals("Evening", rowText(page, 0));
        assertEquals("Meadow", rowText(page, 1));
        assertEquals(PlaylistStatus.SAVED, Audio207200_PlaylistManager.getStatus(page));
        // getFileStreamPath resolves the name inside the app's private files folder, where the
        // saved playlist is expected.
        final File saved = app.getFileStreamPath("Audio207200_playlist.json");
        assertTrue(saved.isFile());

        // The refresh action shows its progress until the playlist is expanded again.
        final android.view.MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
        // While the refresh runs, its action view stays expanded; it is expected to collapse only
        // after Host.run().
        page.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertFalse(refresh.isActionViewExpanded());

        // Within a day the saved file is used as it is.
        shadowOf(app).clearBroadcastIntents();
        // Broadcasts were cleared just above, so a null status here means this launch loaded
        // without any fallback.
        final Audio207200 second = Host.launch(Audio207200.class);
        assertNull(notLoadedStatus());
        assertEquals("Meadow", rowText(second, 1));

        // An older file is stale: the page expands the M3U again.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Host.launch(Audio207200.class);
        assertEquals("STALE", notLoadedStatus());
    }

    @Test
    public void saveThenLoadKeepsTracksOrderAndCurrentIndex() throws Exception {
        // Built from four parallel resource arrays. The shuffle mode is set before build() so the
        // saved file has to carry it.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio207199_track_files, R.array.Audio207199_track_titles,
                R.array.Audio207199_track_descriptions, R.array.Audio207199_track_types);
        builder.id = "Audio207200/test";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        // The manager saves whichever playlist is current when SAVE is handled, so this must come
        // before the SAVE intent.
        Audio207200_PlaylistManager.setCurrentPlaylist(playlist);
        app.startService(new Intent(PM + "action.SAVE", null, app, Audio207200_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "test.json"));
        Host.run();
        // Clearing the current playlist ensures the playlist checked after LOAD comes from the
        // file, not from the earlier object.
        Audio207200_PlaylistManager.setCurrentPlaylist(null);
        app.startService(new Intent(PM + "action.LOAD", null, app, Audio207200_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "test.json"));
        Host.run();
        final Playlist loaded = Audio207200_PlaylistManager.getCurrentPlaylist();
        // The cast makes the call resolve to an isSameAs overload taking Object.
        assertTrue(loaded.isSameAs((Object) playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void cancelEndsEveryManagerInACancelledStatus() throws Exception {
        // Parallel arrays: index i pairs a page name with its manager class.
        final String[] pages = {"Audio207199", "Audio207200", "Audio207201"};
        final Class<?>[] managers = {Audio207199_PlaylistManager.class, Audio207200_PlaylistManager.class,
                Audio207201_PlaylistManager.class};
        for (int i = 0; i < pages.length; i++) {
            final String prefix = "com.veltetro.masterankolibri." + pages[i] + ".PlaylistManager.";
            // All three managers get a fresh empty playlist each round, so each round starts from
            // the same state.
            Audio207199_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
            Audio207200_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
            Audio207201_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
            shadowOf(app).clearBroadcastIntents();
            // A cancel stops this manager's work: a later expansion or load ends cancelled.
            send(prefix, managers[i], "EXPAND", "CANCEL", "EXPAND", "LOAD");
            // Only the first ERROR broadcast is kept, since the second EXPAND and the LOAD may
            // send broadcasts of their own.
            String cancelledExpanding = null;
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ((prefix + "broadcast.ERROR").equals(intent.getAction()) && cancelledExpanding == null) {
                    cancelledExpanding = intent.getStringExtra(EXTRA + "STATUS");
                }
            }
            assertEquals(pages[i], "CANCELLED_EXPANDING", cancelledExpanding);
            // status() reads the last STATUS the manager stored, here the one left by the final
            // LOAD.
            assertEquals(pages[i], "CANCELLED_LOADING", status(prefix));

            // Cancelled before any expansion ran, the next one ends cancelled, not failed.
            Host.start();
            send(prefix, managers[i], "CANCEL", "EXPAND");
            assertEquals(pages[i], "CANCELLED_EXPANDING", status(prefix));
        }
    }

    /**
     * Each action is a separate startService followed by Host.run(), so the actions are handled
     * one at a time in the given order. All of them carry the same file name and the Audio207199
     * resource arrays, whichever manager they target.
     */
    private void send(final String prefix, final Class<?> manager, final String... actions) {
        for (String action : actions) {
            app.startService(new Intent(prefix + "action." + action, null, app, manager)
                    .putExtra(EXTRA + "FILENAME", "cancelled.json")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio207199_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio207199_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio207199_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio207199_track_types));
            Host.run();
        }
    }

    private String status(final String prefix) {
        // The preferences name is the prefix without its trailing dot, for example
        // "com.veltetro.masterankolibri.Audio207200.PlaylistManager". Mode 0 is MODE_PRIVATE, and
        // the result is null if no STATUS was stored.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    /**
     * The tests below assume these arrays hold three tracks, at indices 0 to 2.
     */
    private static Playlist threeTracks(final Playlist.RepeatMode repeatMode) {
        final Application app = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio207199_track_files, R.array.Audio207199_track_titles,
                R.array.Audio207199_track_descriptions, R.array.Audio207199_track_types);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatModeAndShuffleOrder() {
        final Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat OFF, END_OF_TRACK at the last index is expected to return false, while
        // MANUAL wraps to 0, and previous() from 0 wraps back to 2.
        assertFalse(off.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(2, off.getCurrentIndex());

        final Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats the same index only at the end of a track; a MANUAL advance still
        // moves from 1 to 2.
        assertTrue(one.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        final Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, all.getCurrentIndex());

        // Shuffled: every track once per round, and previous walks the same order back.
        final Playlist shuffled = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        // visits[k] counts how often index k is reached. For three tracks, "[1, 1, 1]" means three
        // advances reached each track exactly once.
        final int[] visits = new int[3];
        final int[] forward = new int[3];
        for (int i = 0; i < 3; i++) {
            shuffled.advance(Playlist.AdvanceReason.END_OF_TRACK);
            forward[i] = shuffled.getCurrentIndex();
            visits[forward[i]]++;
        }
        assertEquals("[1, 1, 1]", java.util.Arrays.toString(visits));
        shuffled.previous();
        // After the third advance, previous() is expected to step back to the second shuffled
        // index, not to a numerically adjacent one.
        assertEquals(forward[1], shuffled.getCurrentIndex());
    }

    @Test
    public void m3uEntriesSkipCommentsAndBlankLinesAndResolveRelativePaths() throws Exception {
        // The list holds a header, blank lines, a comment, an EXTINF title before a relative path,
        // an EXTINF with duration -1 before a path with surrounding spaces and "..", and a full
        // URL with no EXTINF line.
        final String m3u = "#EXTM3U\n\n# a comment\n#EXTINF:120,First Song\nsongs/first.mp3\n\n"
                + "#EXTINF:-1,Second\n  ../other/second.mp3  \nhttp://example.org/third.mp3\n";
        try (LoopbackServer server = new LoopbackServer("audio/x-mpegurl",
                m3u.getBytes(StandardCharsets.UTF_8), 0)) {
            // A single entry of type "playlist" pointing at the served M3U, which build() is
            // expected to expand into its tracks.
            final Playlist playlist = new Playlist.PlaylistBuilder("id", "title").setTrackArrays(
                    new String[] {server.url("/lists/mix.m3u")}, new String[] {"Mix"},
                    new String[] {"desc"}, new String[] {"playlist"}).build();
            assertNotNull(playlist);
            // Three tracks result, so the header, the comment and the blank lines add none.
            assertEquals(3, playlist.size());
            assertEquals("First Song", playlist.getItem(0).title);
            // Relative paths resolve against the list's own URL: "songs/first.mp3" under /lists/
            // gives /lists/songs/first.mp3, and the trimmed "../other/second.mp3" gives
            // /other/second.mp3.
            assertEquals(server.url("/lists/songs/first.mp3"), playlist.getItem(0).uri);
            assertEquals("Second", playlist.getItem(1).title);
            assertEquals(server.url("/other/second.mp3"), playlist.getItem(1).uri);
            // An entry with no EXTINF takes the last segment of its path as its title.
            assertEquals("third.mp3", playlist.getItem(2).title);
            assertEquals("http://example.org/third.mp3", playlist.getItem(2).uri);
        }
        // An M3U that cannot be read fails the expansion.
        assertNull(new Playlist.PlaylistBuilder("id", "title").setTrackArrays(new String[] {"missing.m3u"},
                new String[] {"Mix"}, new String[] {""}, new String[] {"playlist"}).build());
    }
}
