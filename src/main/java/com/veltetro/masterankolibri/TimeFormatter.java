package com.veltetro.masterankolibri;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {
    /**
     * Formats seconds like "2:16", or "1:02:16" from an hour on.
     *
     * @param seconds time in seconds; negative is shown as 0:00
     * @return formatted time
     */
    static String format(final int seconds) {
        final int total = Math.max(seconds, 0);
        final int hours = total / 3600;
        // Minutes wrap at 60 only because hours are shown separately. For example, 3736 gives
        // 1:02:16.
        final int minutes = (total / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, total % 60);
        }
        // Minutes are not zero-padded, so 136 gives 2:16.
        return String.format(Locale.US, "%d:%02d", minutes, total % 60);
    }
}
