/*
 * Keeps an in-memory audio cache inside an Android service and coordinates three helper services
 * through broadcasts: a loader that reads a cache file, a saver that writes one, and a downloader
 * that fetches audio into the cache directory. Public calls such as load, download and delete
 * start those helpers with intents. The nested receivers take the helpers' result broadcasts,
 * update the shared cache and the loading/saving bookkeeping fields, then re-broadcast AudioCache
 * events for the rest of the app. The AudioCache methods forward to the wrapped cache and fall
 * back to empty defaults once it is null. onCreate must run before results can arrive, since it
 * registers the receivers and attaches the status listener.
 */
package com.veltetro.masterankolibri;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.veltetro.masterankolibri.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
  /**
   * The wrapped cache is replaced wholesale when a loader result arrives and set to null in
   * onDestroy, which is why every delegate checks it before use.
   */
  private AudioCache cache;
  private final Handler handler;
  /**
   * loadedFile names the file the current cache came from, and pendingFile names a file to load
   * once a save finishes. savingFile and loadingFile name the operations in flight. The empty
   * string means none; savingFile and loadingFile stay null until onCreate sets them.
   */
  private String loadedFile, pendingFile, savingFile, loadingFile;
  /**
   * These flags mirror whether a save or load is in flight; each is set when the operation starts
   * and cleared on every outcome broadcast for that file.
   */
  private boolean saving, loading;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * The external observer, which is told of each status change after the change has been
   * broadcast.
   */
  private Listener listener;

  /**
   * Maps downloader broadcasts onto cache item status. It ignores any URI that is missing, empty
   * or not already present in the cache, so downloads started for other entries leave the cache
   * untouched.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // DOWNLOADING is tested on its own; the remaining actions form a separate if/else chain, so
      // a DOWNLOADING intent is also checked against those actions without matching any.
      if ("com.veltetro.masterankolibri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String uri = intent.getStringExtra("com.veltetro.masterankolibri.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.contains(uri))) {
          final String path = intent.getStringExtra("com.veltetro.masterankolibri.extra.TO_PATH");
          cache.setStatus(uri, Status.DOWNLOADING);
          broadcastDownloading(uri, path);
        }
      }
      if ("com.veltetro.masterankolibri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String uri = intent.getStringExtra("com.veltetro.masterankolibri.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.contains(uri))) {
          final String path =  intent.getStringExtra("com.veltetro.masterankolibri.extra.TO_PATH");
          // The item is flagged through setDeleted(true) and moved to DOWNLOADED before the
          // broadcast, so listeners reacting to it read the final state; autoplay is passed
          // through from the original download request.
          cache.setDeleted(uri, true);
          cache.setStatus(uri, Status.DOWNLOADED);
          final boolean autoplay = intent.getBooleanExtra("com.veltetro.masterankolibri.extra.AUTOPLAY", false);
          broadcastDownloaded(uri, path, autoplay);
        }
      } else if ("com.veltetro.masterankolibri.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String uri = intent.getStringExtra("com.veltetro.masterankolibri.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.contains(uri))) {
          // Cancellation only updates the status; the forwarding listener attached to the cache
          // emits the STATUS_CHANGE broadcast.
          cache.setStatus(uri, Status.CANCELLED);
        }
      } else if ("com.veltetro.masterankolibri.FileDownloader.broadcast.ERROR".equals(action)) {
        final String uri = intent.getStringExtra("com.veltetro.masterankolibri.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.contains(uri))) {
          cache.setStatus(uri, Status.ERROR);
          final String error = intent.getStringExtra("com.veltetro.masterankolibri.extra.ERROR_MESSAGE");
          // A missing or empty message falls back to the ERROR broadcast without text.
          if ((error != null) && (error.length() > 0)) {
            broadcastError(error);
          } else {
            broadcastError();
          }
        }
      }
    }
  }

  /**
   * Accepts loader results only for the file named in loadingFile, so a late result for a
   * superseded request is dropped. For example, load "a" followed by load "b" before "a" returns
   * makes loadingFile "b", and the LOADED broadcast for "a" is then ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.veltetro.masterankolibri.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String loadedFile = intent.getStringExtra("com.veltetro.masterankolibri.extra.FILENAME");
        if (loadedFile != null) {
          if (loadedFile.equals(loadingFile)) {
            AudioCacheService.this.loadedFile = loadedFile;
            // The parcelled cache replaces the current instance entirely; entries held only in the
            // old instance are not carried over.
            cache = (AudioCacheMap) intent.getParcelableExtra("com.veltetro.masterankolibri.extra.AUDIO_CACHE");
            if (loadedFile.equals(pendingFile)) {
              pendingFile = "";
            }
            // The new instance gets the same forwarding listener as in onCreate, so status changes
            // keep reaching both the broadcasts and the external listener.
            cache.setListener(new Listener() {
              @Override
              public final void onStatusChanged(String uri, Status status) {
                broadcastStatusChange(uri, status);
                if (listener != null) {
                  listener.onStatusChanged(uri, status);
                }
              }
            });
            broadcastLoaded(loadedFile);
            loading = false;
            loadingFile = "";
          }
        }
      } else if ("com.veltetro.masterankolibri.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String loadingFile = intent.getStringExtra("com.veltetro.masterankolibri.extra.FILENAME");
        // Cancel and error for the loading file only clear the loading state; loadedFile and the
        // current cache stay as they were.
        if ((loadingFile != null) && (loadingFile.equals(AudioCacheService.this.loadingFile))) {
          broadcastCancelled(loadingFile);
          loading = false;
          AudioCacheService.this.loadingFile = "";
        }
      } else if ("com.veltetro.masterankolibri.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String loadingFile = intent.getStringExtra("com.veltetro.masterankolibri.extra.FILENAME");
        if ((loadingFile != null) && (loadingFile.equals(AudioCacheService.this.loadingFile))) {
          broadcastError();
          loading = false;
          AudioCacheService.this.loadingFile = "";
        }
      }
    }
  }

  /**
   * Every outcome for the file being saved, whether SAVED, CANCELLED or ERROR, clears the saving
   * state and then starts any pending load. A switch requested through load therefore proceeds
   * even when the save fails.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.veltetro.masterankolibri.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String savedFile = intent.getStringExtra("com.veltetro.masterankolibri.extra.FILENAME");
        if ((savedFile != null) && (savedFile.equals(savingFile))) {
          broadcastSaved(savedFile);
          saving = false;
          savingFile = "";
          // Example: with "a.dat" loaded, load("b.dat") stores b.dat as pending and saves a.dat.
          // When SAVED for a.dat arrives, b.dat is handed to startLoading, and its LOADED result
          // makes it the loadedFile.
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.veltetro.masterankolibri.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String savingFile = intent.getStringExtra("com.veltetro.masterankolibri.extra.FILENAME");
        if ((savingFile != null) && (savingFile.equals(AudioCacheService.this.savingFile))) {
          broadcastCancelled(savingFile);
          saving = false;
          AudioCacheService.this.savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.veltetro.masterankolibri.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String savingFile = intent.getStringExtra("com.veltetro.masterankolibri.extra.FILENAME");
        if ((savingFile != null) && (savingFile.equals(AudioCacheService.this.savingFile))) {
          broadcastError();
          saving = false;
          AudioCacheService.this.savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Only loadedFile and pendingFile are initialised here; savingFile and loadingFile get their
   * empty values in onCreate, before any receiver can compare against them.
   */
  public AudioCacheService() {
    handler = new Handler();
    loadedFile = "";
    pendingFile = "";
    cache = new AudioCacheMap();
 }

  /**
   * Each broadcast helper builds an implicit intent with CATEGORY_DEFAULT, matching receivers
   * whose filters add that category, as the ones in onCreate do. This one sends the status by its
   * enum name, which receivers can turn back with Status.valueOf.
   */
  final void broadcastStatusChange(final String uri, final Status status) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.STATUS", status.name());
        intent.putExtra("com.veltetro.masterankolibri.extra.FILE", uri);
        sendBroadcast(intent);
  }

  final void broadcastDownloading(final String uri, final String path) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI", uri);
        intent.putExtra("com.veltetro.masterankolibri.extra.TO_PATH", path);
        sendBroadcast(intent);
  }

  final void broadcastDownloaded(final String uri, final String path, final boolean autoplay) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI", uri);
        intent.putExtra("com.veltetro.masterankolibri.extra.TO_PATH", path);
        intent.putExtra("com.veltetro.masterankolibri.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
  }

  /**
   * Used when the failing loader or saver operation has no URI or message to report.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.FILE", "");
        sendBroadcast(intent);
  }

  final void broadcastError(final String file) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.FILE", file);
        sendBroadcast(intent);
  }

  /**
   * Shared by loader and saver cancellation, so the FILENAME extra may name either a cache file
   * being loaded or one being saved.
   */
  final void broadcastCancelled(final String file) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.FILENAME", file);
        sendBroadcast(intent);
  }

  final void broadcastLoaded(final String file) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.FILENAME", file);
        sendBroadcast(intent);
  }

  final void broadcastSaved(final String file) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.FILENAME", file);
        sendBroadcast(intent);
  }

  /**
   * Ignores empty names and a request for the file already loading, so repeated triggers do not
   * start the loader twice. A different name simply replaces loadingFile, and the earlier
   * request's result is later ignored.
   */
  private void startLoading(final String file) {
    if (file != null && file.length() > 0) {
      if (cache != null && !file.equals(loadingFile)) {
        final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.veltetro.masterankolibri.extra.FILENAME", file);
        loading = true;
        loadingFile = file;
        startService(intent);
        // Clearing a matching pending entry keeps the saver receiver from loading the same file a
        // second time.
        if (file.equals(pendingFile)) {
          pendingFile = "";
        }
      }
    }
  }

  /**
   * Switches the cache to another file; file must be non-null. With nothing loaded yet, including
   * while a first load is still running, it loads directly. With a different file loaded, it saves
   * that file first and loads the new one after the save ends. Asking for the file already loaded
   * drops an earlier pending switch: with "a" loaded, load("b") then load("a") leaves pending
   * empty, so only the save of "a" happens.
   */
  public final void load(final String file) {
    if (file.length() > 0) {
      if (loadedFile != null && loadedFile.length() != 0) {
        if (!file.equals(loadedFile)) {
          // save the current cache first; the pending file is loaded once saving ends
          pendingFile = file;
          startSaving(loadedFile);
        } else {
          pendingFile = "";
        }
      } else {
        startLoading(file);
      }
    }
  }

  /**
   * Passes the cache to the saver service as a parcelable extra. It skips a null or empty name, a
   * null cache, and a save already running for the same file.
   */
  private void startSaving(final String file) {
    if (file != null) {
      if (file.length() > 0) {
        if (cache != null) {
          if (!file.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.veltetro.masterankolibri.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.veltetro.masterankolibri.extra.FILENAME", file);
            saving = true;
            savingFile = file;
            startService(intent);
          }
        }
      }
    }
  }

  /**
   * Returns true when the file was already present or a download was queued, and false for a null
   * cache, an empty URI or no network. Without overwrite, a cached entry whose file still exists
   * is reported as ALREADY_IN_CACHE with status READY, and nothing is fetched. A cached entry
   * whose file is gone, or any call with overwrite true, goes on to a new download.
   */
  public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
    if (cache != null && uri != null && uri.length() > 0) {
      if (!overwrite && cache.isCached(uri)) {
        final String path = cache.getFilePath(uri);
        final File file = new File(path);
        if (file.exists()) {
          cache.setStatus(uri, Status.READY);
          broadcastAlreadyInCache(uri, path, autoplay);
          return true;
        }
      }
      if (NetworkUtil.isAvailable()) {
        cache.setStatus(uri, Status.QUEUED);
        // The cache directory is created before the downloader writes into it. A fresh file name
        // is generated and stored so that getFilePath below resolves to it for TO_PATH.
        new File(cache.getCacheDirectory()).mkdirs();
        final String filename = cache.generateFileName(uri);
        cache.setFileName(uri, filename);
        final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI", uri);
            intent.putExtra("com.veltetro.masterankolibri.extra.TO_PATH", cache.getFilePath(uri));
            // The downloader is asked for audio and told to reject text/html responses. Its own
            // OVERWRITE extra is always false, whatever this method's overwrite flag says.
            intent.putExtra("com.veltetro.masterankolibri.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.veltetro.masterankolibri.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.veltetro.masterankolibri.extra.OVERWRITE", false);
            final ArrayList<String> unacceptables = new ArrayList<String>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("com.veltetro.masterankolibri.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            startService(intent);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true for any cached URI as soon as deletion is started, before the outcome is known;
   * the result arrives later as a DELETED or ERROR broadcast. A file that is already gone is reset
   * to READY without a broadcast, and an empty path returns true with no change.
   */
  public final boolean delete(final String uri) {
    if (cache != null && uri != null && uri.length() > 0) {
      if ((cache.isCached(uri))) {
        final String path = cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
          final File file = new File(path);
          if (file.exists()) {
            // FileDeleter reports through this callback whether the file was removed. On success
            // the item is reset with setDeleted(false) and READY; on failure an error naming the
            // path is broadcast.
            final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
              @Override
              public final void onComplete(final boolean deleted) {
                if (deleted) {
                  cache.setDeleted(uri, false);
                  cache.setStatus(uri, Status.READY);
                  broadcastDeleted(uri, path);
                } else {
                  broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            deleter.execute(new String[] { path });
          } else {
            cache.setDeleted(uri, false);
            cache.setStatus(uri, Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  final void broadcastError(final String uri, final String error) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.veltetro.masterankolibri.extra.FILE", uri);
        sendBroadcast(intent);
  }

  final void broadcastDeleted(final String uri, final String path) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI", uri);
        intent.putExtra("com.veltetro.masterankolibri.extra.TO_PATH", path);
        sendBroadcast(intent);
  }

  final void broadcastAlreadyInCache(final String uri, final String path, final boolean autoplay) {
    final Intent intent = new Intent();
        intent.setAction("com.veltetro.masterankolibri.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI", uri);
        intent.putExtra("com.veltetro.masterankolibri.extra.TO_PATH", path);
        intent.putExtra("com.veltetro.masterankolibri.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
  }

  public final void cancelDownload(final String uri) {
    if (cache != null && uri != null && uri.length() > 0) {
      final Status status = cache.getStatus(uri);
      // only a running download can be cancelled
      if (status == Status.DOWNLOADING) {
        // Sends the CANCEL action to FileDownloader; the status changes only when its CANCELLED
        // broadcast comes back to the receiver above.
        final Intent intent = new Intent("com.veltetro.masterankolibri.FileDownloader.action.CANCEL", null, getApplicationContext(),
                                   FileDownloader.class);
            intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI", uri);
        startService(intent);
      }
    }
  }

  /**
   * The AudioCache methods below forward to the wrapped cache. After onDestroy sets it to null,
   * they return empty strings, Status.NONE, false or CacheItem.empty(), and writes are ignored.
   */
  @Override
  public final String generateFileName(final String uri) {
    return cache != null ? cache.generateFileName(uri) : "";
  }

  @Override
  public final String getLocalPath(final String uri) {
    return cache != null ? cache.getLocalPath(uri) : "";
  }

  @Override
  public final String getFilePath(final String uri) {
    return cache != null ? cache.getFilePath(uri) : "";
  }

  @Override
  public final Status getStatus(final String uri) {
    return cache != null ? cache.getStatus(uri) : Status.NONE;
  }

  @Override
  public final void setFileName(final String uri, final String name) {
    if (cache != null) {
      cache.setFileName(uri, name);
    }
  }

  @Override
  public final void setProgress(final String uri, final int progress) {
    if (cache != null) {
      cache.setProgress(uri, progress);
    }
  }

  @Override
  public final void setStatus(final String uri, final Status status) {
    if (cache != null) {
      cache.setStatus(uri, status);
    }
  }

  /**
   * Stored on the service rather than on the cache, so it survives the cache being replaced by a
   * load.
   */
  @Override
  public final void setListener(final Listener listener) {
    this.listener = listener;
  }

  @Override
  public final CacheItem getItem(final String uri) {
    return cache != null ? cache.getItem(uri) : CacheItem.empty();
  }

  @Override
  public final void setProgressStatus(String uri, int progress, Status status) {
    if (cache != null) {
      cache.setProgressStatus(uri, progress, status);
    }
  }

  @Override
  public final boolean isCached(String uri) {
    return cache != null ? cache.isCached(uri) : false;
  }

  @Override
  public final boolean contains(String uri) {
    return cache != null ? cache.contains(uri) : false;
  }

  @Override
  public final String getCacheDirectory() {
    return cache != null ? cache.getCacheDirectory() : "";
  }

  @Override
  public final void setDeleted(final String uri, final boolean isDeleted) {
    if (cache != null) {
      cache.setDeleted(uri, isDeleted);
    }
  }

  /**
   * Each bind returns a new LocalBinder wrapping this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioCacheService>(this);
  }

  /**
   * Returning true asks Android to call onRebind when clients bind again after all of them have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Ensures a usable cache and attaches the listener that turns status changes into broadcasts. It
   * then registers each receiver only if none is held yet, resetting the matching saving or
   * loading fields.
   */
  @Override
  public void onCreate() {
    // A null or AudioCacheMap.EMPTY cache is replaced, so the delegates have a real map to write
    // into.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap();
    }
    cache.setListener(new Listener() {
      @Override
      public final void onStatusChanged(final String uri, final Status status) {
        broadcastStatusChange(uri, status);
        if (listener != null) {
          listener.onStatusChanged(uri, status);
        }
      }
    });
    if (downloaderReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.veltetro.masterankolibri.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.veltetro.masterankolibri.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.veltetro.masterankolibri.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.veltetro.masterankolibri.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, intentFilter);
      }
    }
    if (saverReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.veltetro.masterankolibri.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.veltetro.masterankolibri.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.veltetro.masterankolibri.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, intentFilter);
        saving = false;
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.veltetro.masterankolibri.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.veltetro.masterankolibri.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.veltetro.masterankolibri.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, intentFilter);
        loading = false;
        loadingFile = "";
      }
    }
  }

  /**
   * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
   * sent by other apps are not delivered to it; older versions use the plain call.
   */
  private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter intentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, intentFilter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save, so the saver's result broadcast for that
    // save is not handled by this service.
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    // The save must come before cache is set to null, because startSaving does nothing without a
    // cache. When no file was ever loaded, the empty name makes this call do nothing.
    startSaving(loadedFile);
    if (cache != null) {
      // Detaching the listener stops the old cache from calling back into this service.
      cache.setListener(null);
    }
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the intent action. Returning START_NOT_STICKY means Android does not recreate
    // the service after killing it unless new start intents are pending.
    final String action = intent.getAction();
    if (action.equals("com.veltetro.masterankolibri.AudioCache.action.START")) {
      // start service normally
    } else if (action.equals("com.veltetro.masterankolibri.AudioCache.action.SAVE_CACHE")) {
      String file = intent.getStringExtra("com.veltetro.masterankolibri.extra.FILENAME");
      // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when none is given.
      if (file == null || file.length() == 0) {
        file = "com.veltetro.masterankolibri_cache.dat";
      }
      startSaving(file);
    } else if (action.equals("com.veltetro.masterankolibri.AudioCache.action.LOAD_CACHE")) {
      String file = intent.getStringExtra("com.veltetro.masterankolibri.extra.FILENAME");
      if (file == null || file.length() == 0) {
        file = "com.veltetro.masterankolibri_cache.dat";
      }
      startLoading(file);
    } else if (action.equals("com.veltetro.masterankolibri.AudioCache.action.SET_ITEM")) {
      // no action taken
    } else if (action.equals("com.veltetro.masterankolibri.AudioCache.action.DOWNLOAD")) {
      final String uri = intent.getStringExtra("com.veltetro.masterankolibri.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.veltetro.masterankolibri.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.veltetro.masterankolibri.extra.AUTOPLAY", false);
      // The boolean results of download and delete are discarded; outcomes reach callers only
      // through broadcasts.
      download(uri, overwrite, autoplay);
    } else if (action.equals("com.veltetro.masterankolibri.AudioCache.action.DELETE")) {
      final String uri = intent.getStringExtra("com.veltetro.masterankolibri.extra.FROM_URI");
      delete(uri);
    }
    return START_NOT_STICKY;
  }
}
