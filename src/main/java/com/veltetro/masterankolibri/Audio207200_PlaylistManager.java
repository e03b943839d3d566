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
 * An {@link IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audio207200_PlaylistManager extends IntentService {

  /**
   * getStatus and setStatus must use the same file name and the "STATUS" key.
   */
  private static final String SHARED_PREFS_NAME = "com.veltetro.masterankolibri.Audio207200.PlaylistManager";

  private static final String ACTION_CANCEL_OPERATION = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.action.SAVE";
  private static final String BROADCAST_ERROR = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_FILENAME = "com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.veltetro.masterankolibri.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.veltetro.masterankolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.veltetro.masterankolibri.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.veltetro.masterankolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * This field is static so it outlives each service instance and is shared with components in the
   * same process. It is not persisted.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistStorage fileTask;

  private volatile Playlist.PlaylistBuilder expandTask;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelRequested = false;

  public Audio207200_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio207200_PlaylistManager");
  }

  /**
   * returns the current playlist, null if none has been loaded
   *
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the last known operational status
   * NOTE: If the activity is unloaded mid-process, this method will
   * provide the status from the internal preferences file, which is
   * written to by the service after any stage change.
   *
   * @param appContext provides access to the preferences using getSharedPreferences()
   * @return the stored status, {@link PlaylistStatus#UNKNOWN} if none is stored
   */
  static PlaylistStatus getStatus(ContextWrapper appContext) {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = appContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        // Only setStatus writes this key, always with an enum name. Any other stored string would
        // make valueOf throw.
        currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return currentStatus;
  }

  /**
   * Checks to see whether the current status indicates the expanding operation
   *
   * @param appContext provides access to the preferences using getSharedPreferences()
   * @return true if status is {@link PlaylistStatus#EXPANDING}
   */
  static boolean isExpanding(ContextWrapper appContext) {
    return getStatus(appContext) == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks to see whether the current status indicates the expanding or loading operation
   *
   * @param appContext provides access to the preferences using getSharedPreferences()
   * @return true if {@link #getStatus} returns {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#LOADING}
   */
  static boolean isLoadingOrExpanding(ContextWrapper appContext) {
    PlaylistStatus currentStatus = getStatus(appContext);
    return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks to see whether the current status indicates the saving operation OR the expanding (which may include a saving)
   *
   * @param appContext provides access to the preferences using getSharedPreferences()
   * @return true if {@link #getStatus} returns {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
   */
  static boolean isSavingOrExpanding(ContextWrapper appContext) {
    PlaylistStatus currentStatus = getStatus(appContext);
    return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Sets the current playlist
   * NOTE: does NOT implicitly save the playlist,
   * use {@link #ACTION_EXPAND} and provide a destination
   * filename for the automatic save operation
   *
   * @param playlist the playlist to use as the current one
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Loads a playlist from the given file
   *
   * @param filename          the file to load the playlist from
   * @param maxAgeMilliSecs   consider stale and ignore if older than this, 0 = consider always fresh
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    fileTask = new Playlist.PlaylistStorage();
    if (fileTask != null) {
      try {
        // The time is taken before open, so the file's age is measured from the start of the
        // request.
        long currentTimeInMillis = System.currentTimeMillis();
        fileTask.open(this, filename);
        // If open leaves the task running or cancelled, nothing is read, the status stays LOADING
        // and null is returned.
        if (!fileTask.isRunning() && !fileTask.isCancelled()) {
          long timeDiff = (currentTimeInMillis - fileTask.lastModified);
          // A maxAge of 0 or less accepts any file. A negative difference, meaning a file stamped
          // in the future, counts as stale. For example, with the one-day default of 86400000 ms,
          // a file modified two hours ago gives 7200000 and is fresh.
          if (maxAgeMilliSecs <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMilliSecs)) {
            playlist = fileTask.read(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch must stay above the IOException catch because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Updates the current status, allowing client components to check the status's current value
   *
   * @param status the current operation this service is performing
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first so a broadcast that follows reports the same value that is stored.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously rather than with apply, so the stored status is on disk
        // before the broadcast that follows. A receiver calling getStatus then sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Writes a playlist to the specified file, then broadcasts the operation result
   * <p/>
   * Triggers a {@link #BROADCAST_PLAYLIST_SAVED} or a {@link #BROADCAST_ERROR} implicitly
   *
   * @param playlist the playlist to write to file
   * @param filename the file to write to
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
    // an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      fileTask = new Playlist.PlaylistStorage(playlist);
      if (fileTask == null) {
        return;
      }
      try {
        fileTask.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // PLAYLIST SAVED SUCCESSFULLY, BROADCAST RESULTING ACTION
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // SAVE FAILED
    setStatus(PlaylistStatus.ERROR_SAVING);
    // Save errors never carry a playlist id. The filename may be null.
    broadcastError(filename, null);
  }

  /**
   * Broadcasts the current status (assumes that {@link #setStatus(PlaylistStatus)} has been called prior)
   * along with the appropriate parameters (filename, playlist id) associated with failure
   *
   * @param filename the file involved, may be null
   * @param playlistId playlist's unique id property, may be null
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // This reads the field, so setStatus must be called before this method.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // CANCEL ANY TASKS STILL IN PROGRESS, EXCEPT SAVE (as it would produce an incomplete file)
    if (status != PlaylistStatus.SAVING) {
      if (fileTask != null && (fileTask.isReading() || fileTask.isWriting())) {
        // This only changes the task's state. Nothing else here interrupts the read or write.
        fileTask.state = Playlist.PlaylistStorage.TaskState.CANCELLING;
      }
    }
    // The expand task is cancelled whether it is running or still waiting, regardless of the
    // current status.
    if (expandTask != null && ((expandTask.isRunning()) || expandTask.isWaiting())) {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // A cancel outranks a successful read. A file task still running also counts as
          // cancelled.
          if (cancelRequested || (fileTask != null && fileTask.isRunning() || (expandTask != null && expandTask.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // PLAYLIST LOADED SUCCESSFULLY, BROADCAST RESULTING PLAYLIST
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist travels only through the static field. The broadcast carries just the
              // filename, so receivers call getCurrentPlaylist.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            // LOAD FAILED
            Intent failedIntent = new Intent();
            failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
            failedIntent.putExtra(EXTRA_STATUS, status.name());
            failedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(failedIntent);
          }
        } else {
          // FILENAME WAS NULL OR EMPTY
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        Playlist sourcePlaylist = playlist;
        if (playlist != null) {
          final String sourceId = playlist.playlistId;
          // Missing ids default to 0. All four arrays must be supplied as valid resource ids
          // before getStringArray is called.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check. The later save then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(destinationFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
          Resources res;
          if (cancelRequested) {
            playlist = null;  // allows skipping work and go straight to broadcasting error
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceId);
          } else if (sourcePlaylist != null && (res = getResources()) != null && (expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.title)) != null) {
            expandTask.type = sourcePlaylist.type;
            expandTask.sourceTag = sourcePlaylist.sourceTag;
            expandTask.sortOrder = sourcePlaylist.sortOrder;
            expandTask.version = sourcePlaylist.version;
            playlist = expandTask.setTrackArrays(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descsResId), res.getStringArray(trackTypesResId)).build();
          } else {
            playlist = null;
          }
          // This is checked after build, so a cancel that arrives during the build reports
          // CANCELLED_EXPANDING even when a playlist was produced.
          if ((expandTask != null && expandTask.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              // PLAYLIST EXPANDED SUCCESSFULLY, BROADCAST RESULTING PLAYLIST
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
              sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast. A failed save does not undo the new
            // current playlist.
            if (saveAfterExpanding) {
              savePlaylist(playlist, destinationFilename);
            }
          } else if (!cancelRequested) {
            // EXPAND FAILED
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // This is reached only without a cancel request, so a cancel already reported at the
            // start is not broadcast twice.
            broadcastError(null, sourceId);
          }
        } else {
          // PLAYLIST WAS NULL BEFORE EXPANDING USING IT
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again only after its argument checks pass.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL_OPERATION.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Handles a cancel request immediately instead of queueing it behind the running operation
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as soon as the intent arrives. onHandleIntent runs requests one
    // at a time on the worker thread, so a cancel handled there would wait until the running
    // operation finished.
    if (intent != null && ACTION_CANCEL_OPERATION.equals(intent.getAction())) {
      // The worker thread reads this flag between steps. Nothing resets it, so every later request
      // handled by this service instance is treated as cancelled.
      cancelRequested = true;
      // A running save is left alone so the file is not cut short, the same rule onDestroy
      // follows.
      if (fileTask != null && status != PlaylistStatus.SAVING) {
        fileTask.state = Playlist.PlaylistStorage.TaskState.CANCELLING;
      }
      if (expandTask != null) {
        expandTask.cancel();
      }
      // This stops the service even if requests are still queued behind the current one.
      stopSelf();
    }
    // The cancel intent still goes to the superclass so it is queued, and onHandleIntent ignores
    // it later.
    return super.onStartCommand(intent, flags, startId);
  }
}
