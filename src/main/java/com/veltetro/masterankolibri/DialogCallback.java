package com.veltetro.masterankolibri;

/**
 * Receives the tags read from a track.
 */
interface DialogCallback {
    /**
     * @param trackInfo the track's tags, or null if they could not be read
     */
    void onTrackInfoReady(TrackInfo trackInfo);
}
