package com.veltetro.masterankolibri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's Shoutcast status page (/7.html).
 */
class MetadataTask extends LoadTask<String, TrackMetadata> {
    /** Receives the result of a lookup. */
    interface LookupListener {
        void onLookupSuccess(TrackMetadata metadata);

        /**
         * @param html the stream address that was looked up
         * @param errorCode -1 not a status page, -2 no answer, -3 the server refused the request
         */
        void onLookupError(String html, int errorCode);
    }

    private final LookupListener listener;
    private String address;
    private int errorCode;

    MetadataTask(final LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        // Only the first address is used.
        address = urls[0];
        try {
            final URL url = new URL(address);
            // Only scheme, host and port of the stream address are kept; a missing port stays -1,
            // meaning the scheme's default port.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(),
                    url.getPort(), "/7.html").openConnection();
            // Shoutcast answers the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    final byte[] buffer = new byte[4096];
                    int count;
                    // Stops at 65536 bytes or on cancel; the limit is checked before each read, so
                    // the body can exceed it by less than one 4096-byte buffer.
                    while (out.size() < 65536 && (count = in.read(buffer)) != -1 && !isCancelled()) {
                        out.write(buffer, 0, count);
                    }
                }
                final TrackMetadata metadata = TrackMetadata.parse(out.toString(StandardCharsets.UTF_8.name()));
                // 0 marks success; -1 means the parser did not accept the body as a status page.
                errorCode = metadata == null ? -1 : 0;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a malformed address, timeouts and connection failures alike.
            errorCode = -2;
            return null;
        }
    }

    /** Hands the status on; a failed lookup is reported, then shown like a stream without status. */
    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        if (metadata == null) {
            listener.onLookupError(address, errorCode);
        }
        listener.onLookupSuccess(metadata != null ? metadata : TrackMetadata.empty());
    }
}
