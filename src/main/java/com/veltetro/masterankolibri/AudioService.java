/*
 * Runs one MediaPlayer at a time for the playlist a page hands over. Start intents pick the track,
 * playCurrent builds a player and prepares it in the background, and the listener callbacks start
 * it, advance the playlist or report a failure. State changes go through setState, which copies
 * the state into the playlist when there is one and broadcasts it. Pages learn of changes both
 * through the getters and through the STATE_CHANGED, TRACK_CHANGED and ERROR broadcasts. Play,
 * next and previous do nothing until setPlaylist has been called.
 */
package com.veltetro.masterankolibri;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a page's playlist with the media player. Pages bind to it for its state and command it with intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.veltetro.masterankolibri.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.veltetro.masterankolibri.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.veltetro.masterankolibri.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.veltetro.masterankolibri.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.veltetro.masterankolibri.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.veltetro.masterankolibri.extra.TRACK_INDEX";
    private static final String BROADCAST = "com.veltetro.masterankolibri.broadcast.";
    private static final String EXTRA = "com.veltetro.masterankolibri.extra.";

    /** Times a failed stream is prepared again before the error is reported. */
    private static final int MAX_RETRIES = 1;

    /** Times the current stream was retried after an error; pages reset it for a new request. */
    public int retryCount;

    private final IBinder binder = new LocalBinder<AudioService>(this);
    /**
     * Null while no track is loaded; release sets it back to null.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release; position, duration and seeking read the
     * player only while it is set.
     */
    private boolean prepared;
    /** Whether playback resumes when the audio focus comes back after a short loss. */
    private boolean autoPlay;
    /**
     * Set only by a transient focus loss, so a permanent loss never resumes playback by itself.
     */
    private boolean pausedByFocusLoss;

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent matches no action and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means the request names no track.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Resumes only when the paused track is still the playlist's current one and the
            // request names no other index; any other play request starts again from the chosen
            // index.
            if (playbackState == PlaybackState.Paused && playlist != null
                    && (index == -1 || playlist.isCurrentIndex(index)) && currentItem == playlist.getCurrentItem()) {
                resume();
            } else if (playlist != null) {
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        }
        // If the process is killed, the service is not recreated until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        super.onDestroy();
    }

    /** Prepares the playlist's current track; it starts once prepared. */
    private void playCurrent() {
        // The previous player is released first, so only one player exists at a time.
        release();
        currentItem = playlist.getCurrentItem();
        // With no current track, no player is created and the service reports Stopped.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.playbackState = PlaybackState.Preparing;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.audioFolder;
                // Asset tracks are looked up under the playlist's audio folder when one is set;
                // for example, folder "music" and uri "intro.mp3" open "music/intro.mp3".
                final String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri
                        : currentItem.uri;
                // The descriptor may be closed as soon as setDataSource returns, which
                // try-with-resources does here.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            // Preparation runs in the background; onPrepared or onError follows, and a failure
            // before this point goes to fail instead.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // From here the player can report position and duration.
        prepared = true;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // When advance reports no next track, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Only live streams are retried. With MAX_RETRIES of 1, the first error prepares the
        // stream once more and the second one fails. retryCount is never reset here, so a page
        // must clear it for a new request.
        if (isStreaming() && retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
        } else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // A gain after a transient loss resumes playback only if auto play is on, and the flag is
        // cleared either way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocusLoss && autoPlay) {
                resume();
            }
            pausedByFocusLoss = false;
        } else if (isPlaying()) {
            pause();
            pausedByFocusLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        }
    }

    /** Reports that the current track cannot be played and stops. */
    private void fail() {
        // Read first, so the error message names the failed track.
        final String title = currentItem != null ? currentItem.title : "";
        release();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void pause() {
        // Guarded by state, so pausing while preparing or stopped leaves the player alone.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Likewise, only a paused player is restarted.
        if (playbackState == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so the position and duration getters return -1.
        prepared = false;
    }

    private void setState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied into the playlist, so a page holding the playlist sees the state too.
            playlist.playbackState = state;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * @return playback position in seconds, or -1 if unknown
     */
    int getCurrentPosition() {
        // Milliseconds are cut to whole seconds; for example, 65900 ms gives 65.
        return prepared ? player.getCurrentPosition() / 1000 : -1;
    }

    /**
     * @return duration of the current track in seconds, or -1 if unknown
     */
    int getDuration() {
        return prepared ? player.getDuration() / 1000 : -1;
    }

    /**
     * Moves the playback position.
     *
     * @param seconds new position in seconds
     */
    void seekTo(final int seconds) {
        if (prepared) {
            // Seconds go back to milliseconds, so 90 seeks to 90000 ms; POSITION_CHANGED is sent
            // only when a seek actually happens.
            player.seekTo(seconds * 1000);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", seconds));
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // Decides whether onError retries.
        return currentItem != null && currentItem.type.isLiveStream();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
