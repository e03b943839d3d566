/*
 * Streams a URL into a ".part" file next to the target path and renames it into place, one request
 * at a time on the IntentService worker thread. Each step is broadcast with the request's URI,
 * target path and autoplay flag: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. Cancel requests
 * are caught in onStartCommand on the main thread and recorded in a shared set that the running
 * download checks between reads.
 */
package com.veltetro.masterankolibri;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a file over HTTP, one request after another; a cancel request stops a running download at once.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.veltetro.masterankolibri.extra.";
    private static final String BROADCAST = "com.veltetro.masterankolibri.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.veltetro.masterankolibri.FileDownloader.action.CANCEL";

    /** URIs whose download was cancelled. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded before the intent is queued, so a download already running on the worker
            // sees the cancel at once; the queued cancel intent is then ignored in onHandleIntent.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String path = intent.getStringExtra(EXTRA + "TO_PATH");
        final Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Drops a cancel left over from an earlier request for the same URI, so it cannot stop
        // this download.
        cancelled.remove(uri);
        final File file = new File(path);
        // An existing file counts as done unless OVERWRITE is set, and nothing is fetched.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendBroadcast(result.setAction(BROADCAST + "DOWNLOADED"));
            return;
        }
        // Sent as a copy, leaving result free for the final broadcast.
        sendBroadcast(new Intent(result).setAction(BROADCAST + "DOWNLOADING"));
        final File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before comparing; for example, "audio/mpeg; charset=UTF-8"
            // matches "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel loses at most one
                    // 8192-byte buffer; the partial file is then removed.
                    if (cancelled.remove(uri)) {
                        out.close();
                        part.delete();
                        sendBroadcast(result.setAction(BROADCAST + "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                }
            }
            // The rename comes only after a full copy, so the target path never holds a partial
            // download.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + path);
            }
            sendBroadcast(result.setAction(BROADCAST + "DOWNLOADED"));
        } catch (IOException e) {
            // Any I/O failure removes the partial file and forwards the exception message.
            part.delete();
            sendBroadcast(result.setAction(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
