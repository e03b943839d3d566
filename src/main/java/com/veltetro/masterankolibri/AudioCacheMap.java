/*
 * Holds cache entries keyed by track URI and travels in intents as a Parcelable. Setters go
 * through itemFor, which creates an entry on first write. getItem and the path getters only read,
 * and fall back to an empty entry or an empty string. The listener hears only real status changes
 * and is not written into the parcel, so a map rebuilt from a parcel has no listener until
 * setListener is called.
 */
package com.veltetro.masterankolibri;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to its entry; it travels in the cache loader's and saver's intents.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the downloaded flag comes
     * back from an int, where 0 means false.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            final int size = in.readInt();
            for (int i = 0; i < size; i++) {
                final CacheItem item = new CacheItem();
                final String uri = in.readString();
                item.fileName = in.readString();
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Keeps insertion order, so parcels and the saved file list entries in the order they were
     * first added.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private transient Listener listener;

    /**
     * Unlike getItem, this stores a new entry for an unknown URI, so after any setter contains
     * returns true for that URI.
     */
    private CacheItem itemFor(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String generateFileName(final String uri) {
        // Example: for a URI ending in "/tracks/song.mp3" the name is the hex hash code of the
        // whole URI followed by ".mp3"; a last segment with no dot, or no segment at all, gives
        // the hash alone.
        final String name = Uri.parse(uri).getLastPathSegment();
        final int dot = name != null ? name.lastIndexOf('.') : -1;
        return Integer.toHexString(uri.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
    }

    @Override
    public String getLocalPath(final String uri) {
        final String path = getFilePath(uri);
        // Turns the cache path into a file URI string; an entry without a file name gives an empty
        // string, not a URI.
        return path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "";
    }

    @Override
    public String getFilePath(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getPath() : "";
    }

    @Override
    public CacheItem.Status getStatus(final String uri) {
        // A URI with no entry reports the empty entry's NONE status.
        return getItem(uri).status;
    }

    @Override
    public void setFileName(final String uri, final String name) {
        itemFor(uri).fileName = name;
    }

    @Override
    public void setProgress(final String uri, final int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public void setStatus(final String uri, final CacheItem.Status status) {
        final CacheItem item = itemFor(uri);
        // Setting the same status again is silent; listeners hear only real changes.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // The fallback is a fresh object that is not stored in the map, so writing to it changes
        // nothing.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setProgressStatus(final String uri, final int progress, final CacheItem.Status status) {
        // Progress is stored before the status, so a listener woken by the change already sees the
        // new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public boolean isCached(final String uri) {
        // Needs both an entry and the downloaded flag; an entry that is only queued or downloading
        // is not cached.
        return contains(uri) && items.get(uri).downloaded;
    }

    @Override
    public boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public void setDeleted(final String uri, final boolean value) {
        itemFor(uri).downloaded = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().fileName);
            out.writeInt(entry.getValue().progress);
            out.writeString(entry.getValue().status.name());
            out.writeInt(entry.getValue().downloaded ? 1 : 0);
        }
    }
}
