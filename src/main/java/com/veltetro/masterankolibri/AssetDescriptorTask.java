/*
 * Reads the tags of one asset audio file with MediaMetadataRetriever in doInBackground, then
 * passes the resulting TrackInfo to the given DialogCallback from onPostExecute; the callback gets
 * null when reading fails.
 */
package com.veltetro.masterankolibri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
class AssetDescriptorTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    AssetDescriptorTask(final DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it on every path,
        // including the null return.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs after either return, so the retriever is released however the read ends.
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
