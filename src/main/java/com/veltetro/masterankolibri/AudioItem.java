package com.veltetro.masterankolibri;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A track of a playlist.
 */
public class AudioItem implements Parcelable {
    /** Kinds of track, as named in the track types arrays. */
    public enum Type {
        AUDIO, STREAM, PLAYLIST;

        /**
         * @return true for a live stream
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Returns the type named in a track types array.
         *
         * @param name "audio", "stream" or "playlist"
         * @return type, AUDIO for an unknown name
         */
        static Type fromName(final String name) {
            for (Type type : values()) {
                // Comparison is case-insensitive with Locale.US, so "playlist" still matches under
                // a Turkish default locale. A null or unknown name gives AUDIO.
                if (type.name().equals(name == null ? "" : name.toUpperCase(Locale.US))) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order: uri,
            // title, description, type name, then album, artist and year.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    /** Asset path, file path or URL. */
    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    /**
     * @param uri asset path, file path or URL
     * @param title title
     * @param description description
     * @param type kind of track
     */
    AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return an item that matches no track
     */
    static AudioItem empty() {
        // The uri is null, so isSameTrack never matches this item, not even against itself.
        return new AudioItem(null, "", "", Type.AUDIO);
    }

    /**
     * @return true if the track is on the web
     */
    boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * @return true if the track can be downloaded to the cache
     */
    boolean isDownloadable() {
        return isWebUri();
    }

    /**
     * @return true if the track is one of the app's assets
     */
    boolean isAsset() {
        // Any uri without a colon and without a leading slash counts as an asset. "music/a.mp3" is
        // an asset, while "/sdcard/a.mp3" and any scheme uri are not.
        return uri != null && !uri.contains(":") && !uri.startsWith("/");
    }

    /**
     * @param other another track, or null
     * @return true if both are the same track
     */
    boolean isSameTrack(final AudioItem other) {
        // Both the uri and the title must match. A null uri never matches anything.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /**
     * Safe when a is null.
     */
    static boolean sameTrack(final AudioItem a, final AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels by name and is rebuilt with valueOf.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
