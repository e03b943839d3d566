/*
 * Runs a music page: a track list plus playback controls that drive AudioService. onCreate builds
 * the Playlist straight from the track resource arrays, or for expandable tracks asks
 * Audio207201_PlaylistManager to load or expand it and takes the result from
 * PlaylistManagerReceiver broadcasts. onStart binds the service and registers receivers,
 * onServiceConnected reconciles the two playlists, and onStop saves, unbinds and unregisters, so
 * these calls come in pairs. Shuffle and repeat modes persist in shared preferences, and a
 * per-track context menu sets system sounds after permission steps, shares, or opens a track info
 * dialog filled by metadata tasks.
 */
package com.veltetro.masterankolibri;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the track list adapter's
 * row-click and context-menu listener; refreshAdapter passes this instance to TrackListAdapter for
 * all three roles, so these interface methods are how rows reach playTrack and the context menu.
 */
public class Audio207201 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean sEnabled = true;

    /** Used to manage parent/child navigation. */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    /** Background color of the playback controls taken from the toolbar swatch. */
    private int toolbarColor;

    /** Current status text to display in playback controls. */
    private String statusText;

    /** Handles communication with audio service. */
    private AudioService audioService;

    /** Receiver for getting status intents from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** True when connected to {@link #audioCacheService}. */
    private boolean cacheServiceBound;

    /** Handles the cache of downloaded tracks. */
    private AudioCacheService audioCacheService;

    /** Receiver for getting status intents from SetRingtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver for getting status intents from the playlist manager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Task synchronizing the cache state with the playlist. */
    private SyncCacheTask syncTask;

    /** View displayed on the track info dialog. */
    private View trackInfoView;

    /** Scroll position of the track info description text. */
    int trackInfoScrollY;

    /** Top line shown on the track info dialog. */
    String trackInfoTitle;

    /** Album line shown on the track info dialog. */
    String trackInfoAlbum;

    /** Artist line shown on the track info dialog. */
    String trackInfoArtist;

    /** Year line shown on the track info dialog. */
    String trackInfoYear;

    /** Shoutcast line shown on the track info dialog. */
    String trackInfoShoutcast;

    /** Description shown on the track info dialog. */
    String trackInfoDescription;

    /** Track to receive metadata. */
    AudioItem pendingTrackItem;

    /** Retrieves track metadata. */
    LoadTask pendingTask;

    /** Last HTML address already queried for metadata. */
    volatile String lastBadHtml;

    /** Indicates whether current playlist can be expanded. */
    private boolean playlistExpandable;

    /** True if this is the first launch of the activity. */
    private boolean firstLaunch;

    /** True if activity is being temporarily destroyed. */
    private boolean retainingInstance;

    /** Recycler view containing the list of tracks. */
    protected RecyclerView recyclerView;

    /** Layout manager for the recycler view. */
    protected LinearLayoutManager layoutManager;

    /** Menu item for the refresh action. */
    private MenuItem refreshMenuItem;

    /** True when the progress should be shown once the refresh action is ready. */
    private boolean startProgressPending;

    /** True when a refresh menu action is expected to be visible. */
    private boolean needRefreshAction;

    /** True if the track info dialog is currently shown. */
    boolean showingTrackInfo;

    /** Current playlist. */
    private Playlist playlist;

    /** Observer of the cache service; cleared when the cache service disconnects. */
    private CacheObserver cacheObserver;

    /** Current position seek bar. */
    private SeekBar seekBar;

    /** Current time view. */
    private TextView currentTimeView;

    /** Total time view. */
    private TextView totalTimeView;

    /** Track title view. */
    private TextView trackTitleView;

    /** Button used to start playback. */
    private ImageButton playButton;

    /** Button used to pause the current track. */
    private ImageButton pauseButton;

    /** Accent color, detected from the theme. */
    int accentColor = -1;

    /** Pending request code for a permission request. */
    private int pendingRequestCode = -1;

    /** Pending track index for a permission request. */
    private int pendingTrackIndex = -1;

    /** Media player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast reused to prevent repeated toasts. */
    private Toast toast = null;

    /** Color to tint playback controls and UI elements. */
    private int activeTint = 0xdfffffff;

    /** Color to tint inactive controls and UI elements. */
    private int inactiveTint = 0xdfffffff;

    /** True when connected to {@link #audioService}. */
    private boolean serviceBound = false;

    /** True when a bind request is pending. */
    private boolean bindRequested = false;

    /** Whether the ringtone item is shown in the context menu. */
    private boolean ringtoneMenuEnabled = true;

    /** Whether the notification sound item is shown in the context menu. */
    private boolean notificationMenuEnabled = true;

    /** Whether the alarm sound item is shown in the context menu. */
    private boolean alarmMenuEnabled = true;

    /** Whether the share item is shown in the context menu. */
    private boolean shareMenuEnabled = true;

    /** True if the share option is shown on the options menu. */
    private boolean shareActionEnabled = true;

    /** True when the current time view should become visible on next blink callback. */
    private boolean blinkVisible = false;

    /** Thread handler to marshal UI updates. */
    private final Handler mainHandler = new Handler();

    /** Current display rotation. */
    private int displayRotation = -1;

    /** Connection to the audio service. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocalBinder, and its serviceRef yields the running
            // AudioService, which this activity then calls directly (playlist, state, seeking)
            // besides sending it intents.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // With the service known, updateSeekBar can sync the bar, though it enables it only
            // when the service is playing this activity's playlist; otherwise the bar stays
            // disabled.
            updateSeekBar();
            // A paused service can resume, so the current time starts blinking exactly as it does
            // when a Paused state broadcast arrives later.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio207201.startBlinking(Audio207201.this);
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds tracks. If they form the same playlist, the activity
                // adopts the service's Playlist object, so both share one current index and
                // shuffle order, and the adapter switches to that object; a non-matching service
                // playlist is left alone here.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(Audio207201.isAutoPlayEnabled());
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it receives this playlist with retries
                    // reset and autoplay taken from isAutoPlayEnabled, which always returns false.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(Audio207201.isAutoPlayEnabled());
                }
                if (firstLaunch) {
                    // On a fresh launch the first track starts when the service is stopped or
                    // holds a different playlist; a service already busy with this playlist keeps
                    // playing where it is.
                    if (audioService.isStopped() || !playlist.matches(servicePlaylist)) {
                        Audio207201.playFirstTrack(Audio207201.this);
                    }
                    // Cleared so a later reconnect, for example after onStop and onStart, never
                    // restarts playback from track 0.
                    Audio207201.clearFirstLaunch(Audio207201.this);
                }
            }
            // Indicators come from the stored preferences rather than from the service's own
            // modes.
            Audio207201.updateIndicators(Audio207201.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes: audioService keeps the old instance, so null checks elsewhere
            // still pass, and playTrack uses serviceBound to decide whether it must bind again.
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // As soon as it connects, the cache service loads its saved state from this file name.
            audioCacheService.load("Audio207201_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The observer is dropped because the cache service it watched is gone.
            Audio207201.clearCacheObserver(Audio207201.this);
        }
    };

    /** Blinks the current time view without freezing the UI. */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each Blinker callback flips blinkVisible, so the current time alternates between
            // shown and hidden; stopBlinking and the state receiver set VISIBLE afterwards so the
            // text is not left hidden after a blink stops mid-cycle.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar with the current playback position every second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself 1000 ms later only while the service reports playing, so
            // the loop ends by itself on pause or stop and needs updateSeekBar to start it again.
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentSecond = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the label then reads
                    // 0:00 instead of a formatted time.
                    if (currentSecond != -1) {
                        seekBar.setProgress(currentSecond);
                        setCurrentTime(Audio207201.formatTime(currentSecond));
                    } else {
                        seekBar.setProgress(currentSecond);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio207201.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * These static helpers let the anonymous connections and receivers change this activity's
     * state by taking the instance as an argument; each reset helper returns the very value it
     * stored.
     */
    static void playFirstTrack(Audio207201 audio) {
        audio.playTrack(0);
    }

    static boolean clearFirstLaunch(Audio207201 audio) {
        audio.firstLaunch = false;
        return false;
    }

    static CacheObserver clearCacheObserver(Audio207201 audio) {
        audio.cacheObserver = null;
        return null;
    }

    /**
     * Fills the track info dialog fields from the track and its metadata.
     */
    static void fillTrackInfo(Audio207201 audio, AudioItem track, TrackMetadata metadata) {
        // Metadata counts only when non-null and not the same object as TrackMetadata.empty().
        // Example: title Song with now-playing text Live set gives Song, two line separators, then
        // Live set; an empty now-playing text leaves just Song.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String lineSep = System.getProperty("line.separator");
            if (metadata.getNowPlaying().length() > 0) {
                audio.trackInfoTitle = track.title + lineSep + lineSep + metadata.getNowPlaying();
            } else {
                audio.trackInfoTitle = track.title;
            }
            // The server block stacks, one per line, online or offline (any status other than 0
            // reads as online), current and unique listeners, peak listeners, max listeners and
            // bitrate, each from a formatted string resource.
            audio.trackInfoShoutcast =
                    (metadata.status != 0
                            ? audio.getString(R.string.metadata_status_online)
                            : audio.getString(R.string.metadata_status_offline))
                    + lineSep
                    + audio.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + lineSep
                    + audio.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSep
                    + audio.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSep
                    + audio.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            audio.trackInfoTitle = track.title;
            audio.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those rows and the
        // dialog shows only title, server block and description.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = track.description;
    }

    /**
     * Returns true if the cached media file for the key exists.
     */
    static boolean cachedFileExists(Audio207201 audio, String key) {
        // Order matters here: without a cache service, or with a null or empty key, the result is
        // false before any path lookup or file check is attempted.
        return audio.audioCacheService != null && key != null && key.length() > 0
                && new File(audio.audioCacheService.getFilePath(key)).exists();
    }

    static String formatTime(int seconds) {
        return TimeFormatter.format(seconds);
    }

    static void showTrackInfo(Audio207201 audio, AudioItem track, TrackMetadata metadata) {
        audio.showTrackInfoDialog(track, metadata);
    }

    /**
     * Hands the new playlist to the audio service, keeping the track that the service is playing.
     */
    static void updateServicePlaylist(Audio207201 audio, Playlist newPlaylist) {
        // Nothing happens without a service instance or a new playlist. A service holding no
        // playlist simply takes the new one with retries reset.
        if (audio.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audio.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // When the service plays some other Playlist object, the new one is handed over
                // only if it matches the service's; otherwise the method returns early and the
                // service keeps its unrelated playlist untouched.
                if (!oldPlaylist.isSameAs(audio.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The playing track carries over. The old index is kept while it still points
                    // at the service's current item; otherwise the item is searched in the new
                    // playlist by equality and then by URI. Example: the service plays a track at
                    // old index 3 that now sits at index 5, so index 5 becomes current.
                    int srcId = oldPlaylist.getCurrentIndex();
                    if (srcId == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(srcId),
                            audio.audioService.getCurrentItem())) {
                        AudioItem srcItem = audio.audioService.getCurrentItem();
                        if (srcItem != null) {
                            srcId = newPlaylist.indexOf(srcItem);
                            if (srcId == -1) {
                                srcId = newPlaylist.indexOfUri(srcItem.uri);
                            }
                        } else {
                            srcId = -1;
                        }
                    }
                    // An unfound track leaves srcId at -1, which isValidIndex rejects, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(srcId)) {
                        newPlaylist.setCurrentIndex(srcId);
                    }
                }
                // Copying the service's playback state keeps the new playlist's playing or paused
                // flag in step with the service, which savePreferences later stores.
                newPlaylist.playbackState = audio.audioService.getPlaybackState();
            }
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.retryCount = 0;
        }
    }

    static boolean isAutoPlayEnabled() {
        // Autoplay is always off for this page; every setAutoPlay call in this class passes either
        // this value or false.
        return false;
    }

    static int clearPendingRequestCode(Audio207201 audio) {
        audio.pendingRequestCode = -1;
        return -1;
    }

    static int clearPendingTrackIndex(Audio207201 audio) {
        audio.pendingTrackIndex = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio207201 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio207201 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static LoadTask clearPendingTask(Audio207201 audio) {
        audio.pendingTask = null;
        return null;
    }

    static void stopBlinking(Audio207201 audio) {
        // Does nothing when the time view was never found; otherwise it forces the time visible,
        // since stopping mid-blink could leave it hidden.
        if (audio.blinkTask != null && audio.currentTimeView != null) {
            audio.blinkTask.stop();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void resetSeekBar(Audio207201 audio) {
        // Looked up lazily because onStop nulls the seek bar reference.
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    static void startBlinking(Audio207201 audio) {
        if (audio.blinkTask != null) {
            audio.blinkTask.start();
        }
    }

    static void updateIndicators(Audio207201 audio) {
        // Both indicators read the stored preferences, so they show the saved modes even before
        // any playlist or service exists.
        audio.updateShuffleIndicator(audio.getShufflePreference());
        audio.updateRepeatIndicator(audio.getRepeatPreference());
    }

    /**
     * Creates player state.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // AndromoActivity.onCreate sets the layout through setContentView and installs the
        // toolbar, so every view looked up below exists only after this call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio207201_activity_title);

        // Inflate the controls.
        final ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's id.
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);

            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons swaps their
        // visibility on each state change; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list of tracks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must provide R.id.recycler: unlike the controls it is not null-checked, and
        // later code calls recyclerView directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as not yet read; the theme's colorAccent is then read once and
        // kept for the share fallback text.
        if (accentColor == -1) {
            // detect accent color from theme
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean trackInfoPending = false;
        // Restores the track info dialog fields, refresh progress and status text after
        // recreation; each key must match the one written in onSaveInstanceState exactly,
        // including LastBad7Html and StartProgressWhenActionReady.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info lookup was interrupted, which also shortens
            // the playlist age limit below.
            trackInfoPending = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text shows at once, before the service reconnects and sends a fresh
            // title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only creation without saved state counts as a first launch, so a rotation never restarts
        // playback.
        firstLaunch = savedInstanceState == null;
        // A manager that is already loading or expanding will broadcast its result, so no second
        // request is made; otherwise the playlist is requested from the manager or built here now.
        if (!Audio207201_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio207201_track_types,
                    R.array.Audio207201_track_files);
            if (playlistExpandable) {
                // Load the playlist file through the playlist manager.
                needRefreshAction = true;
                // The age limit is 86400000 ms (24 hours), dropped to 0 while the track info
                // dialog is shown or being prepared.
                refreshPlaylist(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
            } else {
                // Build the playlist from the resources.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets this same id, so a playlist built here and one expanded by
                // the manager carry one identity.
                playlistBuilder.id = "Audio207201/playlist_683348_517578_207201";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio207201_track_files,
                        R.array.Audio207201_track_titles,
                        R.array.Audio207201_track_descriptions,
                        R.array.Audio207201_track_types);
                // Shuffle and repeat come from the stored preferences, and the parent class name
                // is this activity's class.
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShufflePreference(); // current shuffle mode.
                resourceBuilder.repeatMode = getRepeatPreference(); // current repeat mode.
                resourceBuilder.parentClassName = getClass().getName(); // parent activity.
                playlist = resourceBuilder.build();
                // On a fresh creation no service is bound yet (binding starts in onStart), so
                // refreshAdapter only sets the list and scroll position, and the first-launch play
                // is left to onServiceConnected.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the value restored
            // from the bundle stands, and needRefreshAction was restored too.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio207201_track_types,
                        R.array.Audio207201_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the progress if playlist is being expanded.
            if (Audio207201_PlaylistManager.isExpanding(this)) {
                // A running expansion shows refresh progress; showRefreshAction defers it until
                // the options menu exists.
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper hides the content ad area, whether or not the layout has one.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default theme color until the toolbar swatch is ready.
        applyThemeColors(-1);
    }

    /**
     * Starts the playlist manager to load the playlist file.
     *
     * @param maxAgeMillis maximum age in milliseconds of the playlist file
     */
    private void refreshPlaylist(long maxAgeMillis) {
        // Asks Audio207201_PlaylistManager to load the stored JSON playlist no older than
        // maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver.
        final Intent intent = new Intent("com.veltetro.masterankolibri.Audio207201.PlaylistManager.action.LOAD",
                null, this, Audio207201_PlaylistManager.class);
        intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME", "Audio207201_playlist.json");
        intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog.
     *
     * @param track track item
     * @param metadata track metadata
     */
    private void showTrackInfoDialog(final AudioItem track, final TrackMetadata metadata) {
        // Clearing the pending task and item first means the progress dialog's cancel listener,
        // which acts only on a non-null pendingTask, no longer cancels a lookup that has already
        // finished.
        pendingTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            // mainHandler was created with the activity, so posting runs the dialog work on that
            // thread whatever thread delivered the result.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog.
                    removeDialog(3);
                    // The fields are filled before showDialog(2) because onPrepareDialog reads
                    // them; removeDialog(3) both closes the progress dialog and discards it, so
                    // the next lookup builds a fresh one.
                    Audio207201.fillTrackInfo(Audio207201.this, track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param repeatMode OFF, ONE_TRACK or ALL_TRACKS
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        // OFF and any other mode show the plain repeat icon in the muted tint, ONE_TRACK the
        // repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the active tint.
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Shows the pause button while playing, otherwise the play button.
     *
     * @param isPlaying true if the service is playing
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button appears only when the service is playing and its playlist matches this
        // one; playback of another page's playlist shows the play button here.
        boolean actuallyPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if specified HTML address differs from the last one stored.
     *
     * @param newHtml HTML address to check
     * @return true if not null and different from the stored value
     */
    private boolean isNewHtml(final String newHtml) {
        // A null address counts as already seen; lastBadHtml survives rotation through the saved
        // state.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Updates shuffle indicator.
     *
     * @param shuffleMode shuffle mode
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only retints the current icon to the active color; SEQUENTIAL and any other
            // mode reset the icon and use the muted tint.
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Returns the user-friendly name of a sound type.
     *
     * @param type sound type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM)
     * @return sound type name
     */
    private String getSoundTypeName(final int type) {
        String result;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
        // so callers pass only those.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Handles context menu item selected. Groups match the items added in
     * {@link #onTrackContextMenu}.
     *
     * @param item the selected context menu item
     * @return true if the item selection is consumed here
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result;

        // The id is the playlist position.
        final int playlistPosition = item.getItemId();
        // Items built by onTrackContextMenu carry the action as group id; an id of -1, or an
        // unknown group, is left to the base class.
        if (playlistPosition != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 reuse their number as the permission request code. Without
                // write-settings access the system settings screen comes first and
                // onActivityResult resumes the request; with it the storage permission step
                // follows directly, ending in setSystemSound.
                case 1:
                    // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(1, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(1, playlistPosition);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(2, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(2, playlistPosition);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(3, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(3, playlistPosition);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Share the selected track.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(playlistPosition);
                            if (audioItem != null) {
                                // Shares the formatNowPlaying text as plain text; a text of length
                                // 0 is replaced by listening_to with the app name.
                                String shareMsg = formatNowPlaying(audioItem);
                                if (shareMsg.length() == 0) {
                                    shareMsg = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    // Get extra info about the audio item.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackItem to start the matching metadata lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    // Download track and play when done.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are fetched, directly through the
                            // bound cache service or with a DOWNLOAD intent to AudioCacheService;
                            // here the third argument and the AUTOPLAY extra are true, in group 12
                            // they are false.
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.veltetro.masterankolibri.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.veltetro.masterankolibri.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    // Download track.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.veltetro.masterankolibri.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.veltetro.masterankolibri.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen row through playTrack.
                    playTrack(playlistPosition);
                    result = true;
                    break;
                case 15:
                    playTrack(playlistPosition);
                    result = true;
                    break;
                case 16:
                    // Pause.
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the row is the current track of the playlist the
                        // service plays; otherwise the selection is consumed with no effect. Stop
                        // below follows the same rule.
                        boolean nowPlayingSelected = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(playlistPosition);
                        if (nowPlayingSelected) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 17:
                    // Stop.
                    if (audioService != null && playlist != null) {
                        boolean nowPlayingSelected = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(playlistPosition);
                        if (nowPlayingSelected) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 18:
                    // Reset position.
                    if (audioService != null && playlist != null) {
                        // Rewinding the playing track seeks the service to 0 and clears its stored
                        // cache progress; any other row only clears stored progress, which needs
                        // the cache service. The list redraws only when something changed.
                        boolean changed;
                        boolean nowPlayingSelected = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(playlistPosition);
                        if (nowPlayingSelected) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getKey(playlistPosition), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getKey(playlistPosition), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    // Delete.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service, or without one
                            // through a DELETE intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.veltetro.masterankolibri.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets the main layout of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles clicks on the playback controls.
     *
     * @param widget the clicked view
     */
    @Override
    public void onClick(final View widget) {
        if (widget != null) {
            final int widgetId = widget.getId();
            if (widgetId == R.id.play) {
                if (audioService != null) {
                    // Play replaces whatever the service held with this playlist and its current
                    // index, 0 when there is no playlist, with player type 0; nothing happens
                    // without a service instance.
                    int trackIndex = 0;
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.veltetro.masterankolibri.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.veltetro.masterankolibri.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (widgetId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (widgetId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (widgetId == R.id.prev) {
                // When the service plays this playlist it moves between tracks itself; otherwise
                // only the local current index moves and the list redraws, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Without a playlist there is nothing to step through, so only an error
                        // toast shows.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (widgetId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (widgetId == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShufflePreference();
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, confirmed by a
                // toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (widgetId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatPreference();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                // step confirmed by a toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates options menu.
     *
     * @param menu options menu
     * @return true for the menu to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action always shows in the bar with the share icon; its intent is built only
        // when tapped.
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    // The share intent is built in onOptionsItemSelected().
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share action menu item.
            menu.removeItem(R.id.share);
        }

        // Show progress on the refresh action if still updating the playlist.
        if (needRefreshAction) {
            // The refresh item is kept for showRefreshAction and hideRefreshAction, and a progress
            // request made before the menu existed is honored now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            // A non-expandable playlist has nothing to refresh, so the item is removed and its
            // reference cleared.
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the AndromoActivity overload with detailMenu false, which adds an entry for
        // every other page listed in activity_000_classes.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A metadata task still running is cancelled and dropped, along with the pending item and
        // the service reference.
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles menu item selection.
     *
     * @param item menu item selected
     * @return true to consume the menu click event
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean consume;
        switch (itemId) {
            case R.id.goto_current_track:
                // This page only shows a toast for the go-to-current-track item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;
            case R.id.refresh:
                // Preferences are saved first, then the manager rebuilds the playlist from the
                // resource arrays.
                savePreferences();
                expandPlaylist();
                consume = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consume = true;
                } else {
                    consume = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consume = true;
                } else {
                    consume = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consume = true;
                } else {
                    consume = false;
                }
                break;
            case R.id.share:
                String shareMsg = "";
                // The share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus the URI of a web item; otherwise the playlist's current item;
                // otherwise listening_to with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.isWebUri()) {
                            if (shareMsg.length() > 0) {
                                shareMsg += " ";
                            }
                            shareMsg += currentAudioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMsg = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);
                consume = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items return false, so they also pass to the base handling.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consume = false; // Allow checkbox to be checked.
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consume = false; // Allow checkbox to be checked.
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consume = true;
                break;
            default:
                consume = false;
        }
        if (!consume) {
            // Unconsumed items reach AndromoActivity, which handles its page entries and the up
            // button and passes the rest to the framework.
            consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps the list position, playback state and current track in
        // preferences, where refreshAdapter reads the position back.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Prepares the track info dialog (2) and the progress dialog (3).
     *
     * @param id    Dialog id
     * @param dialog Dialog to prepare
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before every showing: dialog 2 is refreshed from the trackInfo fields, while dialog
        // 3 starts the metadata lookup for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The info view exists only after onCreateDialog(2), and the fields are shown only
            // while showingTrackInfo holds.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row, its heading, divider line and text, shows only for a
                // non-empty value, otherwise all three are GONE; the same pattern repeats for
                // album, year, server info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                            // rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query their server with MetadataTask unless the address equals
                // lastBadHtml, in which case the dialog opens with empty metadata; other tracks
                // have their file tags read.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        final Audio207201MetadataListener listener = new Audio207201MetadataListener(this, item);
                        final MetadataTask task = new MetadataTask(listener);
                        // pendingTask is kept so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Show the dialog without querying the server.
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final Audio207201TrackInfoCallback listener = new Audio207201TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetDescriptorTask task = new AssetDescriptorTask(listener);
                        pendingTask = task;
                        try {
                            // Assets sit under the playlist's audio folder, or
                            // Playlist.AUDIO_FOLDER when there is no playlist. Example: folder
                            // audio and uri a.mp3 open audio/a.mp3, while a null or empty folder
                            // opens a.mp3.
                            String assetFileStr = item.uri;
                            String audioFolder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                            if (audioFolder != null && !("".equals(audioFolder))) {
                                assetFileStr = audioFolder + "/" + assetFileStr;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileStr)});
                        } catch (final IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and
                            // Audio207201TrackInfoWithoutTags is posted instead of running a task.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio207201TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        // Any other track is read from its URI by UrlDescriptorTask.
                        final UrlDescriptorTask task = new UrlDescriptorTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                // With no pending item, Audio207201TrackInfoError is posted instead of a lookup.
                mainHandler.post(new Audio207201TrackInfoError(this));
            }
        }
    }

    /**
     * Prepares the options menu before it is displayed.
     *
     * @param menu options menu
     * @return true if the menu is displayed; otherwise false
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Shuffle mode.
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                // The radio item matching the stored shuffle mode is checked each time the menu
                // opens.
                Playlist.ShuffleMode shuffleMode = getShufflePreference();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode.
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatPreference();
                int id;
                // Repeat modes map to their submenu items, and any other mode to the off item.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback to receive result of requesting permissions at runtime.
     *
     * @param requestCode 1 ringtone, 2 notification sound, 3 alarm sound
     * @param permissions the requested permissions
     * @param grantResults the grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first grant result is read; a granted storage permission sets the sound
                // for the remembered track.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, granted or not, and also for codes
        // this page doesn't use.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart: an EXPANDED stored status triggers another
        // expansion, a SAVED one reloads the stored file with the 24-hour limit.
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio207201_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the UI state.
     *
     * @param savedState Bundle for storing all UI state info
     */
    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Keys mirror those read in onCreate; the item being looked up is written only when
        // present, so a null read there means no lookup was running.
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog, since the field holds only the
        // value applied at the last showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Marks the activity as being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a retention across a configuration change; AndromoActivity routes the framework's
        // call here, and onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences, while the START intent below still
        // sends 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind between bindService and onServiceConnected; onStop
        // resets both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.veltetro.masterankolibri.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.veltetro.masterankolibri.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, matching the unregister and null
        // in onStop, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.veltetro.masterankolibri.broadcast.STATE_CHANGED");
            filter.addAction("com.veltetro.masterankolibri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.veltetro.masterankolibri.broadcast.POSITION_CHANGED");
            filter.addAction("com.veltetro.masterankolibri.broadcast.TRACK_CHANGED");
            filter.addAction("com.veltetro.masterankolibri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.veltetro.masterankolibri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.veltetro.masterankolibri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a fresh start the service has not connected yet, so the seek bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio207201_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding also covers a bind still pending, so no connection outlives the visible period
        // of the page.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so the next lookups in updateSeekBar and setTrackTitle find fresh
        // ones.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the toolbar swatch is ready.
     *
     * @param primaryColor background color, or -1 if none
     * @param textColor text color
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {
        // Called from AndromoActivity.onPostCreate with the theme's primary color and its contrast
        // color; the controls take the toolbar color, and the contrast color becomes the active
        // tint.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * @return title of this Activity for analytics reporting
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio207201_activity_title);
    }

    /**
     * @return Activity type for analytics reporting
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // True when activity_000_classes lists more than one page and this class is not the first
        // of them.
        return parentHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns names of parent classes.
     *
     * @return class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        // The same list feeds AndromoActivity's page menu entries and the up button, which targets
        // the first entry.
        String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Sets repeat mode and saves it in preferences. Shows the status message if not empty.
     *
     * @param repeatMode repeat mode
     * @param statusMsg status message, or null for none
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusMsg) {
        // The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference read by getRepeatPreference; commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.veltetro.masterankolibri.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * Handler for click on a row in the list.
     *
     * @param position playlist position of the row
     */
    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Handler for context menu from row in the list.
     */
    @Override
    public void onTrackContextMenu(final ContextMenu menu, final int position) {
        // Each item uses the row position as item id and its action as group id (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), matching onContextItemSelected; the
        // ringtone item also needs isPhoneIdle.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneIdle()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the track info dialog (2) and the progress dialog (3).
     *
     * @param id dialog ID
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        if (id == 2) {
            // trackInfoView is kept for onPrepareDialog and onSaveInstanceState; the framework
            // creates each dialog once per id until it is removed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stop showing on future orientation changes.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // OK and cancel both clear showingTrackInfo, so the dialog isn't
                            // restored after the next rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the lookup and removes the dialog, so
                    // the next showDialog(3) creates it anew; after a finished lookup pendingTask
                    // is already null and nothing happens.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Requests file save permission, or sets the sound if already granted.
     *
     * @param requestCode 1 ringtone, 2 notification sound, 3 alarm sound
     * @param trackIndex index of track to save
     */
    private void requestFileSavePermission(final int requestCode, final int trackIndex) {
        // The request code and track are stored because the grant arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, an explanation dialog comes first; OK requests
            // the permission with the stored code, and any other answer clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; request the permission if the user agrees.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio207201.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                // Permission request result is checked in onRequestPermissionsResult callback.
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Already granted: the sound is set at once for codes 1, 2 and 3, and the pending
                // values are cleared.
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Saves the list position and playlist state in the preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is, goes to the activity's own
            // preferences, separate from the shared mode file; refreshAdapter scrolls back to it.
            int visibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItemPosition == RecyclerView.NO_POSITION) {
                visibleItemPosition = 0;
            }

            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItemPosition);
                    if (playlist != null) {
                        // Playback state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows permission dialog.
     *
     * @param message explanation
     * @param posClick on click listener
     * @param cancelClick on cancel listener
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener posClick,
            final DialogInterface.OnCancelListener cancelClick) {
        // One listener serves both buttons and tells them apart by its which argument; back or an
        // outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, posClick)
                .setNegativeButton(android.R.string.cancel, posClick)
                .setOnCancelListener(cancelClick)
                .create()
                .show();
    }

    /**
     * Returns shuffle mode preference.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShufflePreference() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.veltetro.masterankolibri.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored string must be a ShuffleMode constant name, as valueOf throws
            // IllegalArgumentException otherwise; a missing key gives SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns repeat mode preference.
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatPreference() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.veltetro.masterankolibri.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same rule for REPEAT_MODE: a missing key yields OFF, and an unknown name throws.
            repeatMode = Playlist.RepeatMode.valueOf(
                sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Creates or updates the playlist adapter and restores the list position.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listeners; later calls swap in
            // the current playlist.
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter trackListAdapter = new TrackListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio207201);
                recyclerView.setAdapter(trackListAdapter);
            } else {
                final TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(playlist);
                }
            }

            // Restore list index.
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int layoutPosition = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    // Restores the row saved by savePreferences under listIndex.
                    layoutManager.scrollToPosition(layoutPosition);
                }
            }

            // On first launch, play the first track unless the service is
            // already busy with this playlist.
            if (firstLaunch && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                // On first launch track 0 plays when the service is stopped, or paused on another
                // playlist; the flag is then cleared so this runs once.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                firstLaunch = false;
            }
        }
    }

    /**
     * Sets shuffle mode and saves it in preferences. Shows the status message if not empty.
     *
     * @param shuffleMode SHUFFLE or SEQUENTIAL
     * @param statusMsg status message, or null for none
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String statusMsg) {
        if (playlist != null) {
            // Turning shuffle on regenerates the local order. The service's playlist is reshuffled
            // only when there is no local playlist or its order differs from the local one, so a
            // Playlist object shared with the service is not shuffled twice.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Regenerate shuffled tracks.
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.veltetro.masterankolibri.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * Returns true if there is no telephony manager or the device has a phone radio.
     *
     * @return true if a ringtone may be set
     */
    private boolean isPhoneIdle() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True when no telephony manager exists or the phone type isn't PHONE_TYPE_NONE; with
        // PHONE_TYPE_NONE the ringtone item is hidden and setSystemSound refuses ringtones.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if can write system settings.
     *
     * @return true if can write system settings
     */
    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 (M) writing system settings needs no runtime grant, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequest,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult watches; the pending values stay set
                        // until then.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.veltetro.masterankolibri"));
                        // Result is handled in onActivityResult with request code 50.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Continues a pending sound request after the write settings screen returns.
     *
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param data The data.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 continues the sound request only when settings access was granted and a track is
        // still pending; otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestFileSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the system sound (ringtone, notification or alarm).
     *
     * @param index index of playlist item to set
     * @param type RingtoneManager sound type
     */
    private void setSystemSound(final int index, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        // Refuses, with a toast, when external storage is not mounted, there is no playlist, the
        // index is invalid, the item is a live stream, or a ringtone is requested without a phone;
        // otherwise SetRingtoneService receives the item, audio folder and type.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                final AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.veltetro.masterankolibri.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.veltetro.masterankolibri.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.veltetro.masterankolibri.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the playlist manager to expand the playlist. The playlist manager sends
     * a broadcast when the playlist is ready.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.veltetro.masterankolibri.Audio207201.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio207201_PlaylistManager.class);
        // The manager reads its playlist from the static setCurrentPlaylist slot, so an empty
        // playlist with this page's id, modes and parent is placed there before the service
        // starts; the manager fills it from the four resource arrays and saves the file after
        // expanding.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio207201/playlist_683348_517578_207201";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // Use the current preferences.
        playlistBuilder.shuffleMode = getShufflePreference();
        playlistBuilder.repeatMode = getRepeatPreference();
        playlistBuilder.parentClassName = getClass().getName();
        Audio207201_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio207201_track_files);
        intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio207201_track_titles);
        intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio207201_track_descriptions);
        intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio207201_track_types);
        intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME", "Audio207201_playlist.json");
        intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshAction();
    }

    /**
     * Shows progress on the refresh action, or defers it until the menu exists.
     */
    private void showRefreshAction() {
        // Without the menu item yet, startProgressPending makes onCreateOptionsMenu expand it
        // later; the flag also survives rotation through the saved state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // onCreateOptionsMenu() shows the progress later.
            startProgressPending = true;
        }
    }

    /**
     * Hides progress indicator, returning to refresh action.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a deferred show is cancelled too.
        startProgressPending = false;
    }

    /**
     * Sets up the seek bar from the audio service state.
     */
    private void updateSeekBar() {
        // Looked up afresh on each call. The bar is enabled only while the service plays this
        // playlist; max is the duration and progress the position, both in the units the service
        // returns.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentSecond = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00; duration uses the same
                    // rule below.
                    if (currentSecond != -1) {
                        seekBar.setProgress(currentSecond);
                        setCurrentTime(TimeFormatter.format(currentSecond));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalSecond = audioService.getDuration();
                    if (totalSecond != -1) {
                        setTotalTime(TimeFormatter.format(totalSecond));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop only while playing; its repeats end when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist, while the time label
                        // follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(Audio207201.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause follow the service here; with no service or another playlist the
                // bar is just disabled and the buttons stay as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns true if current playlist matches the playlist in the audio service.
     *
     * @return true if matching
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean nowPlayingSelected = false;
        if (audioService != null && playlist != null) {
            // True when the service's playlist matches this one, whether or not anything is
            // playing.
            nowPlayingSelected = playlist.matches(audioService.getPlaylist());
        }
        return nowPlayingSelected;
    }

    /**
     * Saves the playlist in the background through the playlist manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.veltetro.masterankolibri.Audio207201.PlaylistManager.action.SAVE", null,
                this, Audio207201_PlaylistManager.class);
        intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME", "Audio207201_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before startService.
        Audio207201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a toast but only if the string is not empty.
     *
     * @param message toast message
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated mode changes replace its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns the "listening to" text for a track.
     *
     * @param audioItem audio item or null if none
     * @return now playing text
     */
    private String formatNowPlaying(final AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            // Builds title (album, artist, year) with empty parts left out, then the URI for web
            // items. Example: title Song, album LP, year 1999 and no artist give Song (LP, 1999);
            // without a title only the URI is used. The result always goes through listening_to.
            if (audioItem.title != null && audioItem.title.length() > 0) {
                message = audioItem.title;

                // Details.
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }

                // URI.
                if (audioItem.isWebUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                message = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Sets status text to show the track that's currently playing.
     *
     * @param title track title
     */
    private void setTrackTitle(final String title) {
        // statusText is kept so onSaveInstanceState can restore the title after rotation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets how much of the track has been played so far.
     *
     * @param currentTime time formatted like "0:29"
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            // Views are found lazily on first use and kept.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the total time of the current track.
     *
     * @param totalTime time formatted like "2:16"
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays specified track index.
     *
     * @param trackIndex track index
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The current index is set before the track is fetched from the adapter; without an
            // adapter or item nothing is sent to the service.
            playlist.setCurrentIndex(trackIndex);
        }

        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            // The service receives the whole playlist plus the index, with retries reset and
            // autoplay off.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.veltetro.masterankolibri.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            // audioService survives onServiceDisconnected, so serviceBound can be false here; a
            // new bind is then made with the same intent, otherwise the seek bar syncs at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Apply colors to UI elements.
     *
     * @param accentColor color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(final int accentColor) {
        // -1 takes the contrast of the toolbar theme color, any other value is used directly. The
        // inactive tint comes from getMutedColor of that theme color and the active tint, and
        // equals the active tint without a toolbar theme.
        if (accentColor == -1) {
            final int resId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeTint = ThemeUtil.getContrastColor(ThemeUtil.getThemeColor(this, resId));
            }
        } else {
            activeTint = accentColor;
        }
        inactiveTint = activeTint;
        int resId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTint = ThemeUtil.getMutedColor(ThemeUtil.getThemeColor(this, resId), activeTint);
        }

        // Play, pause, skip buttons, title and times take the active tint; the shuffle and repeat
        // indicators start muted until their update methods retint them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(activeTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }
    }

    /**
     * Receives ringtone status messages.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.veltetro.masterankolibri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.veltetro.masterankolibri.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager status messages.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // playing is computed against the old playlist before it is replaced: true when the
            // service holds no playlist or one matching the old.
            if ("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // True if the service plays this playlist or none.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatPreference();
                final Playlist.ShuffleMode shuffleMode = getShufflePreference();
                // The loaded playlist comes from the manager's static slot and gets the stored
                // modes before the service, list and indicators see it.
                final Playlist newPlaylist = Audio207201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio207201.updateServicePlaylist(Audio207201.this, playlist);
                    refreshAdapter();
                    Audio207201.updateIndicators(Audio207201.this);
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // Blinking resumes when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio207201.startBlinking(Audio207201.this);
                    }
                }
            } else if ("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist could be loaded, so one is built by expansion.
                expandPlaylist();
            } else if ("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatPreference();
                final Playlist.ShuffleMode shuffleMode = getShufflePreference();
                final Playlist newPlaylist = Audio207201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio207201.updateServicePlaylist(Audio207201.this, playlist);
                    refreshAdapter();
                    Audio207201.updateIndicators(Audio207201.this);
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if (!"com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status =
                        intent.getStringExtra("com.veltetro.masterankolibri.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives audio cache service status messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives audio service status messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another page's
            // playback leaves these controls alone.
            if (isPlayingCurrentPlaylist()) {
                if ("com.veltetro.masterankolibri.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.veltetro.masterankolibri.extra.STATE");
                    // The STATE extra must name a PlaybackState; valueOf throws on an unknown or
                    // missing name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a steady 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets bar and time, shows play, and blanks the title unless it
                        // is the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing resyncs the bar, which restarts the progress loop, and stops
                            // blinking.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows play and blinks the time.
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list redraws so row states follow the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.veltetro.masterankolibri.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION moves the bar and label, 0 when missing.
                        int currentPosition =
                                intent.getIntExtra("com.veltetro.masterankolibri.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(Audio207201.formatTime(currentPosition));
                    }
                } else if ("com.veltetro.masterankolibri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.veltetro.masterankolibri.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track; while stopped, new text blanks the
                    // title if it already shows something other than no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.veltetro.masterankolibri.broadcast.TRACK_CHANGED".equals(action)
                        && "com.veltetro.masterankolibri.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the message when one is given.
                    String text = intent.getStringExtra("com.veltetro.masterankolibri.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the cache state of the playlist tracks with the files and the audio service.
     */
    final class SyncCacheTask extends AsyncTask {
        /** Activity to sync. */
        Audio207201 activity;

        /**
         * @return Boolean telling whether any change was made
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Without a playlist or cache service nothing changes. With a service each track is
            // reconciled with both cache and service; without one only the downloaded-file check
            // runs. The loop stops early once cancelled.
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean canDelete = NetworkUtil.canDelete();
                final boolean canDownload = NetworkUtil.canDownload();

                if (activity.audioService != null) {
                    final boolean nowPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The current item is compared only when the service plays this playlist;
                    // otherwise AudioItem.empty() is used.
                    final AudioItem nowPlayingItem = nowPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean currentItem = item.isSameTrack(nowPlayingItem);
                            if (activity.audioCacheService.contains(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A downloaded entry goes to setDeleted(key, false) unless
                                // canDelete is true and its file exists.
                                if (cacheItem.downloaded
                                        && !(canDelete && Audio207201.cachedFileExists(activity, key))) {
                                    activity.audioCacheService.setDeleted(key, false);
                                    changed = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading when the network allows and the
                                // track is downloadable and not live; PLAYING or STREAMING entries
                                // that aren't the service's current track become STOPPED.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!nowPlaying || !currentItem)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (nowPlaying && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.getItem(key).downloaded
                                    && !(canDelete && Audio207201.cachedFileExists(activity, key))) {
                                activity.audioCacheService.setDeleted(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean result tells onPostExecute whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if anything changed.
         *
         * @param result Boolean telling whether any change was made
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when not cancelled, something changed and the list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
