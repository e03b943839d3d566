package com.veltetro.masterankolibri;

/**
 * The cache of downloaded tracks, keyed by track URI.
 */
public interface AudioCache {
    /** Receives the status changes of cached tracks. */
    interface Listener {
        /**
         * AudioCacheMap calls this only when a status actually changes. Setting the same status
         * again is silent.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    String generateFileName(String uri);

    String getLocalPath(String uri);

    String getFilePath(String uri);

    CacheItem.Status getStatus(String uri);

    void setFileName(String uri, String name);

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.Status status);

    void setListener(Listener listener);

    CacheItem getItem(String uri);

    void setProgressStatus(String uri, int progress, CacheItem.Status status);

    /**
     * Unlike contains, which is true for any entry, this also needs the entry's downloaded flag to
     * be set.
     */
    boolean isCached(String uri);

    boolean contains(String uri);

    String getCacheDirectory();

    /** Sets the downloaded flag of a track. */
    void setDeleted(String uri, boolean value);
}
