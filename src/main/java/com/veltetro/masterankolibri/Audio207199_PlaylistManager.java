/*
 * Background service that loads a playlist from a file, expands the held playlist from
 * string-array resources, or saves it, handling one intent at a time on its worker thread.
 * Progress is kept in a volatile status field and mirrored to private shared preferences, so other
 * components can poll it through getStatus and the isSaving, isExpanding and isLoading helpers.
 * The loaded or expanded playlist sits in a static field shared with the rest of the process. Each
 * outcome is announced by a broadcast carrying the filename, playlist id or status. A cancel
 * intent is acted on in onStartCommand, ahead of the queue, by flagging the current loader and
 * builder.
 */
package com.veltetro.masterankolibri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio207199_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.veltetro.masterankolibri.Audio207199.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.veltetro.masterankolibri.Audio207199.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.veltetro.masterankolibri.Audio207199.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.veltetro.masterankolibri.Audio207199.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.veltetro.masterankolibri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.veltetro.masterankolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the shared preferences file that holds the last status name under the key STATUS.
     */
    public static final String PLAYLIST_MANAGER_PREFS = "com.veltetro.masterankolibri.Audio207199.PlaylistManager";

    /**
     * Broadcast actions for each outcome; every broadcast this service sends also carries the
     * default category.
     */
    public static final String PLAYLIST_SAVED = "com.veltetro.masterankolibri.Audio207199.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED = "com.veltetro.masterankolibri.Audio207199.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.veltetro.masterankolibri.Audio207199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.veltetro.masterankolibri.Audio207199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.veltetro.masterankolibri.Audio207199.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.veltetro.masterankolibri.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives this service instance and other components can read it
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never reset, so once set it affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus also writes it to preferences, and both the error
     * and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio207199_PlaylistManager() {
        super("Audio207199_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {currentPlaylist = pl; }

    /**
     * Maps the stored name back to the enum, giving UNKNOWN when nothing is stored. The stored
     * value persists after the service stops, so it describes the last task that ran, not
     * necessarily one still running.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pmPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (pmPrefs != null) {
            if (pmPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pmPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts here and in isLoading below, so during an expand both checks report true.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean isSaving;
        PlaylistStatus status = getStatus(context);
        isSaving = (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
        return isSaving;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding;
        PlaylistStatus status = getStatus(context);
        isExpanding = (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean isLoading;
        PlaylistStatus status = getStatus(context);
        isLoading = (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
        return isLoading;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Flags an unfinished read or write to stop, except while saving, so a write in progress is
     * left to complete. A running or waiting builder is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistStorage.TaskState.CANCELLING;
        }

        if (expander != null && (expander.isRunning() || expander.isWaiting())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time; each branch sets a status first so
     * pollers see the task as started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist pl = null;
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);
                    // The result counts only if no cancel arrived, the loader no longer reports
                    // running, and no builder was cancelled. Otherwise CANCELLED_LOADING is stored
                    // and an error is broadcast.
                    if (!cancelled
                            && (loader == null || !loader.isRunning())
                            && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent msg = new Intent();
                                msg.setAction(PLAYLIST_LOADED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see it.
                                setCurrentPlaylist(pl);
                                msg.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(msg);
                            }
                        } else {
                            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            Intent msg = new Intent();
                            msg.setAction(PLAYLIST_NOT_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra(EXTRA_STATUS, status.name());
                            msg.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(msg);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the playlist already held in memory; when none is held,
                // ERROR_EXPANDING is reported with no id.
                Playlist pl = getCurrentPlaylist();
                String playlistId = null;
                if (pl != null ) {
                    playlistId = pl.playlistId;
                    Resources res = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving after expanding is read only for a non-empty filename. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.playlistId);
                    }
                    else if (pl != null
                            && (res = getResources()) != null
                            && (expander = new Playlist.PlaylistBuilder(
                            pl.playlistId,
                            pl.title
                    )) != null) {

                        // The builder was stored in the expander field by the assignment in the
                        // condition above, so a cancel on the main thread can reach it while build
                        // runs.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Type, source tag, sort order and version are copied from the held
                        // playlist; only the tracks come from the four resource arrays.
                        Playlist.PlaylistBuilder builder = expander;
                        builder.type = pl.type;
                        builder.sourceTag = pl.sourceTag;
                        builder.sortOrder = pl.sortOrder;
                        builder.version = pl.version;
                        expandedPlaylist = builder
                                .setTrackArrays(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                )
                                .build()
                        ;
                    }

                    // A cancelled builder overrides any result it returned. When build gives null
                    // without a cancel, ERROR_EXPANDING is reported unless the cancel flag is set,
                    // in which case nothing is broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction(PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before broadcasting, as in the load branch.
                            setCurrentPlaylist(expandedPlaylist);
                            msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            sendBroadcast(msg);
                        }

                        // Saving runs on the same worker thread right after the broadcast, moving
                        // the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently held; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already cancelled by onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a cancel takes
     * effect while an earlier intent is still being handled. The loader is flagged only when the
     * status is not SAVING, so a save is not interrupted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistStorage.TaskState.CANCELLING;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        // Each load replaces the loader, so onDestroy and a cancel only act on the latest task.
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // The time is taken before opening, and the age is measured against the
                // last-modified time the loader records on open.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If open leaves the loader running or cancelled, nothing is read, null is
                // returned, and the status stays LOADING.
                if (loader.isRunning() || loader.isCancelled()) {
                    // terminate
                }
                else {
                    long lastModified = loader.lastModified;
                    long age = now - lastModified;
                    // A maxAge of zero or less turns the age check off, and a modification time in
                    // the future (negative age) counts as stale. For example, with the one-day
                    // default, a file 25 hours old has an age of 90,000,000 ms and is marked
                    // STALE.
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        pl = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so it can be told apart from other I/O
                // failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Writes through a new storage object that wraps the playlist; a null playlist or a null or
     * empty filename reports ERROR_SAVING and writes nothing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so a cancel or onDestroy arriving
            // during the write leaves it alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader != null) { // just in case
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent msg = new Intent();
                    msg.setAction(PLAYLIST_SAVED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then commits the name to preferences synchronously, so getStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences pmPrefs =
                getSharedPreferences(
                        PLAYLIST_MANAGER_PREFS,
                        Context.MODE_PRIVATE
                );
        if (pmPrefs != null) {
            SharedPreferences.Editor editor = pmPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name. The filename and playlist id are
     * added only when non-null, so receivers must cope with their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(msg);
    }
}
