/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * announcing each outcome as a broadcast and writing each status change to private
 * SharedPreferences so other components can read it through the static helpers. A CANCEL action is
 * handled in onStartCommand on the main thread, so it takes effect while a request is still
 * running. It sets a flag and marks the storage or builder object the worker is using, and the
 * worker checks these after each step. The playlist that is loaded or expanded is kept in a static
 * field, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND put there.
 */
package com.veltetro.masterankolibri;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio207201_PlaylistManager extends IntentService {
    /**
     * Builder for the current expansion; volatile because the main thread reads it in
     * onStartCommand and onDestroy to cancel it while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Storage object, replaced on every load and save; the main thread may set its state to
     * CANCELLING while the worker uses it.
     */
    private volatile Playlist.PlaylistStorage loader;

    /**
     * In-memory copy of the last value passed to setStatus; each new service instance starts at
     * UNKNOWN until its first request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by the CANCEL action and never cleared in this class, so any later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    // The in-memory representation of the currently-loaded playlist
    private static Playlist currentPlaylist;

    /**
     * Static so the playlist outlives a single service instance; other components read it directly
     * rather than through a broadcast payload.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    public Audio207201_PlaylistManager() {
        super("Audio207201_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL must be caught here: onHandleIntent handles intents serially, so a queued
            // CANCEL would only be seen after the running task had finished.
            if ("com.veltetro.masterankolibri.Audio207201.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // A storage object that is writing is left alone so a save in progress is not cut
                // short.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistStorage.TaskState.CANCELLING;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent still goes to super below and is queued, but onHandleIntent ignores
                // CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Same cancellation as CANCEL, but applied only to work that is actually reading, writing,
        // running or waiting.
        if ((loader != null) && (status != PlaylistStatus.SAVING)) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistStorage.TaskState.CANCELLING;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isWaiting()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Update the status value and persist it in the SharedPreferences
     * @param status the new state of the Playlist
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting so broadcasts sent right after this call carry
        // the new status.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.veltetro.masterankolibri.Audio207201.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the persisted status is up to date before the
                // worker takes its next step and another component polling getStoredStatus sees
                // it.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String theFilename, String theID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure kinds apart by this status name, for example NOT_FOUND versus
        // CANCELLED_LOADING.
        broadcastIntent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.STATUS", status.name());
        if (theFilename != null) {
            broadcastIntent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME", theFilename);
        }
        if (theID != null) {
            broadcastIntent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.PLAYLIST_ID", theID);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Attempt to read a stored playlist from a file in internal storage
     * @param theFilename file to open
     * @param theMaxAgeInMsec maximum acceptable age of loaded Playlist
     */
    private Playlist loadPlaylist(String theFilename, long theMaxAgeInMsec) {
        // Returns null unless the file opened, was young enough and was read; the reason is left
        // in status.
        Playlist tempPlaylist = null;

        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // The time is taken before open so the time open takes does not count towards the
                // playlist's age.
                long currentSystemMillis = System.currentTimeMillis();

                loader.open(this, theFilename);
                // If the storage is still running or was cancelled by the main thread during open,
                // no status is set here and null is returned; the caller then reports
                // CANCELLED_LOADING.
                if (!(loader.isRunning() || loader.isCancelled())) {
                    long playlistAgeInMsec = currentSystemMillis - loader.lastModified;

                    // A max age of zero or less disables the check. With the one-day default of
                    // 86400000 ms, a file modified 25 hours ago has an age of 90000000 ms and is
                    // STALE. A negative age, meaning lastModified is later than now, is treated as
                    // stale too.
                    if ((theMaxAgeInMsec > 0) &&
                            ((playlistAgeInMsec < 0) || (playlistAgeInMsec > theMaxAgeInMsec)))
                    {
                        // This Playlist is expired, so indicate that
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        tempPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (java.io.FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return tempPlaylist;
    }

    /**
     * Null playlist, null filename and empty filename all take the same error path as a failed
     * write: ERROR_SAVING plus an error broadcast naming the file but no playlist ID.
     */
    private void savePlaylist(Playlist playlistToSave, String theFilename) {
        boolean errorOccurred = false;
        if ((playlistToSave == null) ||
                (theFilename == null) || "".equals(theFilename)) {
            errorOccurred = true;
        }

        if (!errorOccurred) {
            // SAVING is set before the new storage object exists, so a CANCEL arriving during the
            // write sees SAVING and does not mark it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStorage(playlistToSave);
            if (loader != null) {
                try {
                    loader.write(this, theFilename);
                    // On success the final status is SAVED and a PLAYLIST_SAVED broadcast carries
                    // the filename.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the save has finished
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME", theFilename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    errorOccurred = true;
                }
            }
        }
        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(theFilename, null);
        }
    }

    /**
     * Read the status value that was last saved in the SharedPreferences
     * @param context The reference to a context object
     * @return The status as a PlaylistStatus enum
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        // Reads the persisted value, so any component with a context can query progress without a
        // service reference; returns UNKNOWN when no status was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.veltetro.masterankolibri.Audio207201.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * These helpers use the stored status rather than the instance field, which is only visible
     * inside the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStoredStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStoredStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.veltetro.masterankolibri.Audio207201.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filenameToLoad = intent.getStringExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME");
                // Without the extra, a loaded playlist may be at most 86400000 ms, one day, old.
                final long maxAgeInMsec = intent.getLongExtra("com.veltetro.masterankolibri.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ("".equals(filenameToLoad) || (filenameToLoad == null)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filenameToLoad, null);
                }
                else { // filename was not empty
                    Playlist tempPlaylist = loadPlaylist(filenameToLoad, maxAgeInMsec);

                    // The cancel checks run before the result is used. The expander test can match
                    // a builder left from an earlier EXPAND in this instance. CANCELLED_LOADING
                    // replaces whatever status loadPlaylist set.
                    if (cancelled || ((loader != null) && loader.isRunning()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filenameToLoad, null);
                    }
                    else if (tempPlaylist != null) {
                        // Playlist was loaded successfully:

                        // Broadcast the fact that loading is complete
                        if (tempPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success; a failed load
                            // leaves the previous one in place.
                            currentPlaylist = tempPlaylist;
                            broadcastIntent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME", filenameToLoad);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else { // playlist was not loaded:
                        // Broadcast the error.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME", filenameToLoad);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.veltetro.masterankolibri.Audio207201.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion rebuilds the current playlist with tracks taken from four string-array
                // resources whose IDs come as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist tempPlaylist = null;
                Playlist playlistToExpand = currentPlaylist;
                String expandedPlaylistId = null;
                if (playlistToExpand != null) {
                    // Captured early so the error broadcast at the end can still name the source
                    // playlist.
                    expandedPlaylistId = playlistToExpand.playlistId;

                    // Retrieve additional invocation parameters from the intent
                    final int filesResId = intent.getIntExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.veltetro.masterankolibri.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.veltetro.masterankolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.veltetro.masterankolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistname = intent.getStringExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty name; a null name passes this test and
                    // then makes savePlaylist report ERROR_SAVING.
                    boolean savePlaylist =
                            (!"".equals(playlistname) &&
                                    intent.getBooleanExtra("com.veltetro.masterankolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.playlistId);
                    }
                    else if (playlistToExpand != null) {
                        // Retrieve the resources...
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the source ID and title; the lines below copy the
                            // other metadata, so only the track lists differ in the result.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.playlistId, playlistToExpand.title);
                            if (expander != null) {
                                // ...load the arrays...
                                String[] newTracks = res.getStringArray(filesResId);
                                String[] newTitles = res.getStringArray(titlesResId);
                                String[] newDescriptions = res.getStringArray(descsResId);
                                String[] newTypes = res.getStringArray(trackTypeResId);

                                // ... and execute the expansion.
                                // (The return value is a new Playlist reference)
                                Playlist.PlaylistBuilder builder = expander;
                                builder.type = playlistToExpand.type;
                                builder.sourceTag = playlistToExpand.sourceTag;
                                builder.sortOrder = playlistToExpand.sortOrder;
                                builder.version = playlistToExpand.version;
                                // The four arrays are handed to the builder in files, titles,
                                // descriptions, types order.
                                tempPlaylist = builder.setTrackArrays(newTracks, newTitles, newDescriptions, newTypes).build();
                            }
                        }
                    }

                    // Determine how to handle the output of expansion
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.playlistId);
                    }
                    else {
                        if (tempPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (tempPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.veltetro.masterankolibri.Audio207201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // optional save, so a later SAVE also writes it.
                                currentPlaylist = tempPlaylist;
                                broadcastIntent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.PLAYLIST_ID", tempPlaylist.playlistId);
                                sendBroadcast(broadcastIntent);
                            }

                            // Save the expanded playlist?
                            if (savePlaylist) {
                                // Runs on this same worker thread, so its SAVED or ERROR_SAVING
                                // status replaces EXPANDED.
                                savePlaylist(tempPlaylist, playlistname);
                            }
                        }
                        else if (!cancelled) {
                            // playlist was not expanded:
                            // Broadcast the error.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Only reached when the cancel flag is not set, so a run already
                            // reported as cancelled at the first check does not get a second,
                            // conflicting error broadcast.
                            sendErrorBroadcast(null, expandedPlaylistId);
                        }
                    }
                }
                else { // playlistToExpand == null:
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("com.veltetro.masterankolibri.Audio207201.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the shared playlist, whatever LOAD or EXPAND last stored
                // there; a null playlist ends in ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                final String filenameToSave = intent.getStringExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filenameToSave);
            }
            else if ("com.veltetro.masterankolibri.Audio207201.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing here;
                // instead the cancel action is handled in onStartCommand
            }
        }
    }
}
