package com.veltetro.masterankolibri;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings.
 */
public final class PodcastPreferences {
    /**
     * Returns the player type setting.
     *
     * @param context context
     * @return player type, STREAM unless set
     */
    static PlayerType getPlayerType(final Context context) {
        // valueOf throws IllegalArgumentException when the stored string matches no PlayerType
        // constant exactly.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
