package com.veltetro.masterankolibri;

/**
 * Status of a playlist manager, kept in its SharedPreferences.
 */
public enum PlaylistStatus {
    /**
     * Saved values depend on these constants, so rename or reorder them with care.
     */
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, EXPANDED, SAVED,
    CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
