/*
 * Holds a page's tracks, the current position, a permutation used while shuffling and the repeat
 * settings, and moves through the tracks in play order with advance and previous. PlaylistBuilder
 * fills a track list from a page's string arrays, opening M3U files from the assets or the web and
 * inserting their entries. Its build method then copies that list into a new Playlist and shuffles
 * it when asked. PlaylistStorage saves a Playlist's fields, order and tracks as one JSON object
 * and restores them; open must load the file text before read parses it. Both helpers keep
 * volatile state fields so another thread can cancel or watch a running task.
 */
package com.veltetro.masterankolibri;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A page's list of tracks, with the current track, the shuffle order and the repeat mode.
 */
public class Playlist {
    /**
     * Only advance reads this, and only at the end of a track: OFF stops after the last track,
     * ONE_TRACK stays on the current one, ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only SHUFFLE routes the play position through the order array; SEQUENTIAL steps through the
     * item indexes directly.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** Asset folder of the app's audio files. */
    static final String AUDIO_FOLDER = "audio";

    /**
     * Identity used by matches and isSameAs; a null id matches no other playlist.
     */
    String playlistId;
    String title;
    String type;
    String sourceTag;
    int sortOrder;
    int version;
    String parentClassName;
    /** Asset folder of the tracks. */
    String audioFolder = AUDIO_FOLDER;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    /**
     * Not used by the navigation here; PlaylistStorage saves and restores it by enum name.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The length of order is taken from this list's size at construction, and navigation assumes
     * the two stay equal.
     */
    private final List<AudioItem> items;
    /** Shuffled order of the item indexes. */
    private int[] order;
    /**
     * -1 for an empty playlist, otherwise an index into items; setCurrentIndex refuses
     * out-of-range values.
     */
    private int currentIndex;

    Playlist(final List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // With no tracks there is no current track, so getCurrentItem returns null.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Returns true if any track of a page's arrays is a playlist to expand.
     */
    static boolean isExpandable(final Context context, final int typesArrayRes, final int filesArrayRes) {
        final String[] files = context.getResources().getStringArray(filesArrayRes);
        final String[] types = context.getResources().getStringArray(typesArrayRes);
        // Stops at the shorter array, so a file with no type entry is not checked.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Hook to check the shared playlist state; this version keeps none. */
    static void checkState() {
    }

    int size() {
        return items.size();
    }

    /**
     * @param other another playlist, or null
     * @return true if both are the same page's playlist
     */
    boolean matches(final Playlist other) {
        // Compares ids only; isSameAs adds the track-by-track comparison.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * @param other another object
     * @return true if it is the same playlist with the same tracks
     */
    boolean isSameAs(final Object other) {
        // The identity check comes first, so a playlist with a null id still counts as the same as
        // itself.
        if (this == other) {
            return true;
        }
        // Different ids or sizes end the check before any track is compared.
        if (!(other instanceof Playlist) || !matches((Playlist) other) || size() != ((Playlist) other).size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(final int index) {
        // An invalid index such as -1 or size() leaves the current track unchanged.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return cache key of a track: its URI, or null for an invalid index
     */
    String getKey(final int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared with isSameTrack, and the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null URI are skipped, and a null argument matches nothing because
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the current track in the play order. */
    private int orderPosition() {
        // Without shuffle the play position is the item index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Linear search of the permutation: with order [2,0,1] and current track 0 the position is
        // 1.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // Reached when currentIndex is not in order, such as -1; advance then moves to position 0
        // and previous wraps to the last position.
        return -1;
    }

    /** Track index at a position of the play order. */
    private int atOrderPosition(final int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and OFF stops after
     * the last; a manual move and ALL_TRACKS wrap round.
     *
     * @param reason why the playlist moves on
     * @return false if there is no next track
     */
    boolean advance(final AdvanceReason reason) {
        // Checked before orderPosition so an empty list never indexes the order array.
        if (items.isEmpty()) {
            return false;
        }
        // At the end of a track ONE_TRACK reports success without moving, so the same track plays
        // again; a manual next still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            // Example: with three tracks and current position 2, END_OF_TRACK with OFF returns
            // false and leaves currentIndex at 2, while ALL_TRACKS or a MANUAL move wraps to
            // position 0.
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Maps the play position back to an item index; with order [2,0,1] and current track 0 the
        // next track is item 1.
        currentIndex = atOrderPosition(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping round from the first to the last. */
    void previous() {
        if (!items.isEmpty()) {
            final int position = orderPosition() - 1;
            // Stepping back from position 0 gives -1, which wraps to position size-1, and under
            // shuffle to order[size-1].
            currentIndex = atOrderPosition(position < 0 ? items.size() - 1 : position);
        }
    }

    /** Makes a new random play order. */
    void shuffle() {
        // Shuffles a fresh list of every index, so the result is always a permutation of 0..size-1
        // with no repeats.
        final List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        // Fills order in place, which relies on its length equalling the track count.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    boolean hasSameOrder(final Playlist other) {
        // Arrays.equals also compares lengths, and a null other gives false.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Builds a playlist from a page's arrays, expanding the tracks that are playlists (M3U files).
     */
    static class PlaylistBuilder {
        /**
         * WAITING until setTrackArrays starts, RUNNING during its loop, DONE afterwards.
         */
        private enum TaskState { WAITING, RUNNING, DONE }

        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so isRunning and isWaiting called on another thread see the value
         * setTrackArrays writes.
         */
        private volatile TaskState state = TaskState.WAITING;
        /**
         * Set by cancel from any thread; setTrackArrays checks it before each track and readM3u
         * before each line.
         */
        private volatile boolean cancelled;
        /**
         * Set when any M3U file cannot be opened or read; build then returns null even though
         * other tracks were added.
         */
        private boolean failed;

        String id;
        String title;
        String type;
        String sourceTag;
        int sortOrder;
        int version;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String parentClassName;

        PlaylistBuilder(final Context context) {
            this.context = context;
        }

        /**
         * Uses the application context, which readM3u needs to open asset playlists.
         */
        PlaylistBuilder(final String playlistId, final String title) {
            this(AndromoApplication.getAppContext());
            this.id = playlistId;
            this.title = title;
        }

        /**
         * Adds the tracks of a page's arrays as they are.
         */
        PlaylistBuilder fromResources(final Context context, final int files, final int titles,
                final int descriptions, final int types) {
            // Uses the context argument rather than the builder's own, and adds playlist tracks as
            // single items without expanding them.
            final Resources res = context.getResources();
            final String[] fileArray = res.getStringArray(files);
            final String[] titleArray = res.getStringArray(titles);
            final String[] descriptionArray = res.getStringArray(descriptions);
            final String[] typeArray = res.getStringArray(types);
            // The file array sets the track count; a missing title, description or type becomes an
            // empty string through at.
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], at(titleArray, i), at(descriptionArray, i),
                        AudioItem.Type.fromName(at(typeArray, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of a page's arrays, replacing each playlist track with the entries of its M3U file
         * (an asset, or a URL). Runs in the calling thread.
         */
        PlaylistBuilder setTrackArrays(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            // The finally below sets DONE even if an unchecked exception escapes, so isRunning
            // does not stay true after the call.
            state = TaskState.RUNNING;
            try {
                // A cancel stops before the next track; tracks already added are kept, and build
                // still returns them because failed is not set.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.Type trackType = AudioItem.Type.fromName(at(types, i));
                    if (trackType == AudioItem.Type.PLAYLIST) {
                        try {
                            // Every entry of the file gets this track's description; the track's
                            // own title is not used.
                            readM3u(files[i], at(descriptions, i));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // One unreadable M3U file does not stop the loop, so later tracks are
                            // still read, but build will return null.
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
                    }
                }
            } finally {
                state = TaskState.DONE;
            }
            return this;
        }

        /** Adds the entries of an M3U file; relative entries are resolved against the file's folder. */
        private void readM3u(final String location, final String description) throws IOException {
            // Only http and https prefixes count as web addresses; anything else is opened as an
            // asset under the audio folder.
            final boolean web = location.startsWith("http://") || location.startsWith("https://");
            final InputStream in = web ? new URL(location).openStream()
                    : context.getAssets().open(AUDIO_FOLDER + "/" + location);
            // Closing the reader closes the stream opened above; lines are decoded as UTF-8.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // Example: '#EXTINF:215,Artist - Song' gives the title 'Artist - Song'; a tag
                    // with no comma clears the pending title.
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        final String uri = web ? new URL(new URL(location), line).toString() : resolve(location, line);
                        // With no EXTINF title the entry shows the last path segment of its URI.
                        final String name = uri.substring(uri.lastIndexOf('/') + 1);
                        items.add(new AudioItem(uri, entryTitle != null ? entryTitle : name, description,
                                AudioItem.Type.AUDIO));
                        // Reset so a title applies only to the entry right after its EXTINF line.
                        entryTitle = null;
                    }
                }
            }
        }

        /** Resolves an M3U entry against the asset path of its playlist. */
        private static String resolve(final String playlistPath, final String entry) {
            // Absolute URLs and paths starting with '/' are kept as written.
            if (entry.contains("://") || entry.startsWith("/")) {
                return entry;
            }
            final List<String> parts = new ArrayList<String>(Arrays.asList(playlistPath.split("/")));
            // Drops the playlist's file name, leaving its folder as the base.
            parts.remove(parts.size() - 1);
            for (String part : entry.replace('\\', '/').split("/")) {
                // Example: playlist 'lists/rock.m3u' and entry '../songs/a.mp3' give base [lists],
                // '..' empties it, and the result is 'songs/a.mp3'; a '..' past the top is
                // ignored.
                if ("..".equals(part)) {
                    if (!parts.isEmpty()) {
                        parts.remove(parts.size() - 1);
                    }
                } else if (part.length() > 0 && !".".equals(part)) {
                    parts.add(part);
                }
            }
            return String.join("/", parts);
        }

        private static String at(final String[] array, final int index) {
            // Missing entries read as an empty string, never null.
            return index < array.length ? array[index] : "";
        }

        /**
         * @return the playlist, or null if a playlist file could not be read
         */
        Playlist build() {
            if (failed) {
                return null;
            }
            // Copies the list, so tracks the builder adds afterwards do not reach this playlist.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.playlistId = id;
            playlist.title = title;
            playlist.type = type;
            playlist.sourceTag = sourceTag;
            playlist.sortOrder = sortOrder;
            playlist.version = version;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.parentClassName = parentClassName;
            // The order is shuffled at build time while the current track stays item 0;
            // orderPosition finds it wherever shuffle put it.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        boolean isWaiting() {
            return state == TaskState.WAITING;
        }

        void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder.
     */
    static class PlaylistStorage {
        /**
         * begin and end switch between the working states and DONE; only code outside this class
         * sets CANCELLING.
         */
        enum TaskState { IDLE, READING, WRITING, DONE, CANCELLING }

        /** Set to CANCELLING from the main thread to abort. */
        volatile TaskState state = TaskState.IDLE;
        /** Time the opened file was saved. */
        long lastModified;

        /**
         * Set only by the one-argument constructor; write reads every field from it, while open
         * and read do not use it.
         */
        private final Playlist playlist;
        /**
         * Text loaded by open and parsed by read, so open must come first.
         */
        private String json;
        /**
         * Set by open when the file is empty and reported by isCancelled.
         */
        private boolean failed;

        PlaylistStorage() {
            this(null);
        }

        PlaylistStorage(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens a saved playlist file.
         *
         * @throws FileNotFoundException if there is none
         */
        void open(final Context context, final String filename) throws FileNotFoundException, IOException {
            // getFileStreamPath resolves the name inside the app's private files folder.
            final File file = context.getFileStreamPath(filename);
            // A missing path and a folder both count as no saved file.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            begin(TaskState.READING);
            lastModified = file.lastModified();
            final byte[] data = Files.readAllBytes(file.toPath());
            json = new String(data, StandardCharsets.UTF_8);
            // An empty file does not throw here; read would then fail to parse the empty text.
            failed = data.length == 0;
            end();
        }

        /**
         * @return the opened playlist
         */
        Playlist read(final Context context) throws IOException {
            begin(TaskState.READING);
            try {
                // Malformed text throws JSONException, which the catch below turns into
                // IOException.
                final JSONObject object = new JSONObject(json);
                final JSONArray array = object.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject entry = array.getJSONObject(i);
                    // uri and type are required; title and description default to empty strings,
                    // and album, artist and year to null.
                    final AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                            entry.optString("description"), AudioItem.Type.valueOf(entry.getString("type")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                final Playlist result = new Playlist(items);
                // Missing top-level text fields come back as null and missing numbers as 0.
                result.playlistId = object.optString("playlistId", null);
                result.title = object.optString("title", null);
                result.type = object.optString("type", null);
                result.sourceTag = object.optString("sourceTag", null);
                result.sortOrder = object.optInt("sortOrder");
                result.version = object.optInt("version");
                result.parentClassName = object.optString("parentClassName", null);
                result.audioFolder = object.optString("audioFolder", AUDIO_FOLDER);
                // Modes and playback state are required; an unknown enum name throws
                // IllegalArgumentException, which is wrapped the same way.
                result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                result.playbackState = AudioService.PlaybackState.valueOf(object.getString("playbackState"));
                final JSONArray order = object.getJSONArray("order");
                // Copies up to the shorter of the saved order and the track count; extra saved
                // entries are dropped and missing ones keep list order.
                for (int i = 0; i < order.length() && i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                // Example: a saved currentIndex of 5 with three tracks is refused, leaving the
                // constructor's 0; a missing key gives -1, also refused.
                result.setCurrentIndex(object.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            } finally {
                end();
            }
        }

        /** Saves the playlist. */
        void write(final Context context, final String filename) throws IOException {
            begin(TaskState.WRITING);
            try {
                final JSONObject object = new JSONObject();
                object.put("playlistId", playlist.playlistId);
                object.put("title", playlist.title);
                object.put("type", playlist.type);
                object.put("sourceTag", playlist.sourceTag);
                object.put("sortOrder", playlist.sortOrder);
                object.put("version", playlist.version);
                object.put("parentClassName", playlist.parentClassName);
                object.put("audioFolder", playlist.audioFolder);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("playbackState", playlist.playbackState.name());
                // Saved as is, including -1 for an empty playlist.
                object.put("currentIndex", playlist.currentIndex);
                final JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                object.put("order", order);
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                object.put("items", array);
                final File file = context.getFileStreamPath(filename);
                // Writes a .tmp sibling first and renames it over the target, so the saved file is
                // replaced only after the whole text is written.
                final File temp = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type for every write failure.
                throw new IOException(e);
            } finally {
                end();
            }
        }

        /**
         * Once CANCELLING is set neither begin nor end overwrites it, so a cancel stays visible
         * after the task returns.
         */
        private void begin(final TaskState newState) {
            if (state != TaskState.CANCELLING) {
                state = newState;
            }
        }

        private void end() {
            if (state != TaskState.CANCELLING) {
                state = TaskState.DONE;
            }
        }

        /** True when a cancel aborted the task. */
        boolean isRunning() {
            return state == TaskState.CANCELLING;
        }

        /** True when the opened file could not be used. */
        boolean isCancelled() {
            return failed;
        }

        boolean isReading() {
            return state == TaskState.READING;
        }

        boolean isWriting() {
            return state == TaskState.WRITING;
        }
    }
}
