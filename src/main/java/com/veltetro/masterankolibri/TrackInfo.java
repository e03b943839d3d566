package com.veltetro.masterankolibri;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a track file.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the retriever's data source.
     */
    TrackInfo(final MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so each field may be null.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
