package com.veltetro.masterankolibri;

/**
 * Observes the status changes of the audio cache.
 */
interface CacheObserver extends AudioCache.Listener {
}
