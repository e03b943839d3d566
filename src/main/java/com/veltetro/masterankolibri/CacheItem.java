package com.veltetro.masterankolibri;

/**
 * A track's entry in the audio cache.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** File name in the cache directory. */
    String fileName = "";
    /** Playback position. */
    int progress;
    /**
     * NONE is the state of a track not in the cache.
     */
    Status status = Status.NONE;
    /** True while the downloaded file is kept. */
    boolean downloaded;

    /**
     * @return an entry for a track that is not in the cache
     */
    static CacheItem empty() {
        // Each call gives a new instance, so callers may change it without affecting others.
        return new CacheItem();
    }
}
