package com.veltetro.masterankolibri;

/**
 * Status of a live stream's server, from its Shoutcast status page.
 */
final class TrackMetadata {
    /**
     * All unknown streams share one instance, so callers must not change its fields.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    /** 1 when the stream is up, 0 when offline. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * This is never null: it starts empty, and parse sets it from a trimmed field.
     */
    private String nowPlaying = "";

    /**
     * @return the shared metadata of an unknown stream
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a status page body: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE (the song title may hold commas).
     *
     * @param html the status page
     * @return metadata, or null if it is not a status page
     */
    static TrackMetadata parse(final String html) {
        String body = html;
        // The body tag is searched case-insensitively. 6 is the length of "<body>".
        final int start = body.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            final int end = body.toLowerCase().indexOf("</body>", start);
            // Without a closing tag, the rest of the page is kept.
            body = body.substring(start + 6, end >= 0 ? end : body.length());
        }
        // Limit 7 keeps commas in the song title: "5,1,9,100,7,128,A, B" gives the title "A, B".
        final String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            final TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.nowPlaying = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String getNowPlaying() {
        return nowPlaying;
    }
}
