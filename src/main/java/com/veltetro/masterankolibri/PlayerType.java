package com.veltetro.masterankolibri;

/**
 * How the audio service plays a track.
 */
public enum PlayerType {
    /**
     * The only value, so every track is played this way.
     */
    STREAM
}
