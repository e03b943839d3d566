/*
 * Rebuilds an AudioCacheMap on a worker thread from the binary file named in the request's
 * FILENAME extra, then broadcasts it back. Records are read in the order AudioCacheSaver writes
 * them: a leading count, then for each entry the URI, file name, progress, status name and
 * downloaded flag. The reply carries the file name so a receiver can match it to its request.
 */
package com.veltetro.masterankolibri;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from a file in the app's files folder; a missing file is an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.veltetro.masterankolibri.extra.FILENAME";
    private static final String BROADCAST = "com.veltetro.masterankolibri.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename);
        final AudioCacheMap cache = new AudioCacheMap();
        final File file = getFileStreamPath(filename);
        try {
            // With no file the loop is skipped, and an empty map is still reported as LOADED.
            if (file.isFile()) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    for (int i = in.readInt(); i > 0; i--) {
                        final String uri = in.readUTF();
                        final CacheItem item = new CacheItem();
                        item.fileName = in.readUTF();
                        item.progress = in.readInt();
                        // An unknown status name throws IllegalArgumentException and a truncated
                        // file throws EOFException; both end in the catch below.
                        item.status = CacheItem.Status.valueOf(in.readUTF());
                        item.downloaded = in.readBoolean();
                        cache.items.put(uri, item);
                    }
                }
            }
            // Reached only after every record is read, so a partly read map is never broadcast;
            // the catch sets ERROR and attaches no map.
            result.setAction(BROADCAST + "LOADED").putExtra("com.veltetro.masterankolibri.extra.AUDIO_CACHE", cache);
        } catch (IOException | IllegalArgumentException e) {
            result.setAction(BROADCAST + "ERROR");
        }
        sendBroadcast(result);
    }
}
