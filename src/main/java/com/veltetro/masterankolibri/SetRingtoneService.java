/*
 * Runs on IntentService's worker thread: it reads an AudioItem, its asset folder and a
 * RingtoneManager sound type from the intent extras. It copies the track's bytes from the assets
 * or a URL into the matching public folder, registers the copy with the media store and sets it as
 * the default sound of that type. On Android Q and later the bytes are moved into the file the
 * media store creates, and the first copy is deleted. The outcome goes out as a RINGTONE_SET or
 * ERROR broadcast, each carrying the sound type.
 */
package com.veltetro.masterankolibri;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder and sets it as that sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra key and broadcast action this service uses, so callers must build keys
     * from the same string.
     */
    private static final String PREFIX = "com.veltetro.masterankolibri.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // Any type other than alarm or notification, including the ringtone default, goes to
            // the Ringtones folder.
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // An existing folder is used as is; if one cannot be created the ERROR broadcast is
            // sent.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The file keeps the last path segment of the URI, so 'music/song.mp3' becomes
            // 'song.mp3' and a file of that name is overwritten.
            final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            final File file = new File(dir, name);
            // Asset paths get the folder prefix only when the folder extra is non-empty.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                    OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            final ContentValues values = new ContentValues();
            // From Q on the entry is described by relative path and display name; older versions
            // register the absolute file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            } else {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one flag is true for the three known types; any other type leaves all three
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(
                    file.getAbsolutePath()), values);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && soundUri != null) {
                // The media store made a new, empty file for the entry: move the copy into it.
                try (OutputStream out = getContentResolver().openOutputStream(soundUri)) {
                    Files.copy(file.toPath(), out);
                }
                file.delete();
            }
            // When the insert gives no URI, the copy was not deleted above and its file URI is
            // used instead.
            if (soundUri == null) {
                soundUri = Uri.fromFile(file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "RINGTONE_TYPE", type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "RINGTONE_TYPE", type));
        }
    }
}
