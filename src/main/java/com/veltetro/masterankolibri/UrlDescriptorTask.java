/*
 * Reads the artist, album and year tags of the track at a URL on a background thread. It passes
 * the TrackInfo to the DialogCallback, or null when the retriever throws.
 */
package com.veltetro.masterankolibri;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
class UrlDescriptorTask extends LoadTask<String, TrackInfo> {
    private final DialogCallback callback;

    UrlDescriptorTask(final DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used. An empty header map is passed to the URL-and-headers
            // overload.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        callback.onTrackInfoReady(trackInfo);
    }
}
