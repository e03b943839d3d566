/*
 * Plays the launcher page's tracks through the shared AudioService. Host's media info gives local
 * clips 3 s and http sources an hour. setUp launches the page and lets 100 ms pass. click presses
 * a control and lets another 100 ms pass so the service and page catch up. The tests compare
 * title, times and play/pause buttons with the service's state for row taps, pause and resume,
 * wrapping next and previous, repeat modes, seeking and failing streams.
 */
package com.veltetro.masterankolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Audio207199 page;
    private AudioService service;

    @Before
    public void setUp() {
        Host.start();
        page = Host.launch(Audio207199.class);
        service = Host.service(AudioService.class);
        Host.play(100);
    }

    /**
     * Row views are children of the ListView held as the recycler's first child.
     */
    static View row(final Activity page, final int position) {
        return ((ListView) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    static String text(final Activity page, final int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(final int id) {
        page.findViewById(id).performClick();
        Host.play(100);
    }

    /**
     * Both checks are needed: pause must be visible and play must be gone, not merely hidden.
     */
    private boolean showsPause() {
        return page.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    @Test
    public void firstLaunchPlaysTheFirstTrackAndTappingARowPlaysIt() {
        assertEquals("Sunrise", text(page, R.id.track_title));
        row(page, 1).performClick();
        Host.play(100);
        assertTrue(service.isPlaying());
        assertEquals("Meadow", service.getCurrentItem().title);
        assertEquals("Meadow", text(page, R.id.track_title));
        // The 3000 ms clip is shown as 0:03.
        assertEquals("0:03", text(page, R.id.time_total));
        assertTrue(showsPause());

        // Opening the page again leaves the track in progress playing.
        Host.play(1000);
        final Audio207199 again = Host.launch(Audio207199.class);
        assertEquals("Meadow", service.getCurrentItem().title);
        // Positions are in whole seconds, so about 1.1 s into Meadow reads as 1.
        assertEquals(1, service.getCurrentPosition());
        assertEquals("Meadow", text(again, R.id.track_title));
    }

    @Test
    public void pauseThenPlayResumes() {
        Host.play(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(!showsPause());
        final int position = service.getCurrentPosition();
        assertEquals(1, position);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Sunrise", service.getCurrentItem().title);
        assertEquals(position, service.getCurrentPosition());
        assertTrue(showsPause());
    }

    @Test
    public void nextAndPrevious() {
        click(R.id.next);
        assertEquals("Meadow", text(page, R.id.track_title));
        click(R.id.next);
        click(R.id.next);
        // Three nexts from Sunrise wrap back to Sunrise. Previous from the first track wraps to
        // the last, Evening.
        assertEquals("Sunrise", text(page, R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening", text(page, R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // OFF: the last track ends the playlist.
        row(page, 2).performClick();
        Host.play(100);
        // Playing a full clip length lets the track end, so the repeat mode decides what follows.
        Host.play(Host.CLIP_MILLIS);
        assertTrue(service.isStopped());
        assertEquals("", text(page, R.id.track_title));
        // Repeat button: OFF -> ONE_TRACK plays the track again.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        row(page, 1).performClick();
        Host.play(100);
        Host.play(Host.CLIP_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals("Meadow", service.getCurrentItem().title);
        // ONE_TRACK -> ALL_TRACKS wraps round after the last track.
        click(R.id.indicator_repeat);
        row(page, 2).performClick();
        Host.play(100);
        Host.play(Host.CLIP_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals("Sunrise", text(page, R.id.track_title));
        // The repeat mode is stored under this preferences file and key as the enum constant's
        // name.
        assertEquals("ALL_TRACKS", page.getSharedPreferences("com.veltetro.masterankolibri.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void seekMovesThePositionShown() {
        final SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // The seek bar's maximum is the clip length in seconds, 3 for a 3000 ms clip.
        assertEquals(3, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would. Seeking to 2 moves the
        // service to second 2, and the page shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        Host.idle();
        assertEquals(2, service.getCurrentPosition());
        assertEquals("0:02", text(page, R.id.time_current));
    }

    @Test
    public void unplayableTrackReportsAnError() {
        final Audio207201 radio = Host.launch(Audio207201.class);
        Host.play(100);
        // The port-8010 source throws while being set up, so tapping row 1 fails before any
        // playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.masterankolibri.example:8010/stream"),
                new IOException("no such stream"));
        row(radio, 1).performClick();
        Host.play(100);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Kolibri Classics", text(radio, R.id.track_title));

        // A stream that fails while playing is prepared once more before the error is reported.
        final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3600000, 50);
        // An error is scheduled 500 ms into play. After the first error the stream is prepared
        // once more and plays; the second error, 500 ms later, stops it.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.masterankolibri.example:8000/stream"),
                failing);
        row(radio, 0).performClick();
        Host.play(600);
        assertEquals(1, service.retryCount);
        assertTrue(service.isPlaying());
        Host.play(600);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Kolibri Radio", text(radio, R.id.track_title));
    }
}
