/*
 * Writes the AudioCacheMap from the request's AUDIO_CACHE extra to the binary file named in its
 * FILENAME extra, using the record layout that AudioCacheLoader reads. A SAVED or ERROR broadcast
 * that carries the file name reports the outcome.
 */
package com.veltetro.masterankolibri;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the audio cache map to a file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.veltetro.masterankolibri.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra("com.veltetro.masterankolibri.extra.AUDIO_CACHE");
        String result = "SAVED";
        // Without a name or a map nothing is written and only ERROR is sent.
        if (filename == null || cache == null) {
            result = "ERROR";
        } else {
            final File file = getFileStreamPath(filename);
            // Writing to a side file and renaming it afterwards leaves the previous saved file in
            // place if the write fails partway.
            final File temp = new File(file.getPath() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
                out.writeInt(cache.items.size());
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    out.writeUTF(entry.getKey());
                    // writeUTF throws UTFDataFormatException, an IOException, for a string longer
                    // than 65535 encoded bytes, and that ends as ERROR.
                    out.writeUTF(entry.getValue().fileName);
                    out.writeInt(entry.getValue().progress);
                    out.writeUTF(entry.getValue().status.name());
                    out.writeBoolean(entry.getValue().downloaded);
                }
            } catch (IOException e) {
                result = "ERROR";
            }
            // The short-circuit skips the rename once writing has failed, so a partial temp file
            // never replaces the saved one.
            if ("ERROR".equals(result) || !temp.renameTo(file)) {
                result = "ERROR";
            }
        }
        sendBroadcast(new Intent("com.veltetro.masterankolibri.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
