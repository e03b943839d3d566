/*
 * Robolectric tests for setting a page's track as the ringtone or alarm sound, refusing a live
 * stream, the storage permission rationale dialog, and sharing. Before each test, setUp takes the
 * application, reports external storage as mounted and calls Host.start(). Helper methods inspect
 * the results: assertSound follows the default sound URI into the media store and compares its
 * folder and bytes with the packaged asset, setWriteSettings switches the write-settings app op
 * through the shadow AppOpsManager, and broadcast looks for a SetRingtoneService broadcast.
 */
package com.veltetro.masterankolibri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.start();
    }

    @Test
    public void assetTrackBecomesTheRingtoneAndTheAlarmSound() throws Exception {
        // Starting with the op denied makes the page go through the settings screen before it can
        // set a sound.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        final Audio207199 page = Host.launch(Audio207199.class);
        // Without the write-settings right, the page asks for it first and goes on when it comes back.
        TrackInfoTest.pick(page, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The same captured intent is handed back through receiveResult below, so the result
        // matches the request the page made.
        final Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Both rights are granted before the result arrives, so the resumed request can finish.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Result code 0 is Activity.RESULT_CANCELED, yet the sound is still expected to be set, so
        // the outcome here does not depend on the result code.
        shadowOf(page).receiveResult(settings, 0, null);
        Host.run();
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "sunrise.wav");
        assertTrue(broadcast("RINGTONE_SET"));

        // No dialog is expected this time, since both rights are already in place.
        TrackInfoTest.pick(page, 2, 3);
        Host.run();
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "evening.wav");
    }

    /** The sound is a media store entry in the folder, holding the track's bytes. */
    private void assertSound(final int type, final String folder, final String asset) throws Exception {
        // Reads the current default sound for the type from system settings.
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor entry = app.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
                InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertTrue(entry.moveToFirst());
            // RELATIVE_PATH values end with a slash, hence the "/" added to the folder name.
            assertEquals(folder + "/", entry.getString(0));
            // Compares the full content of the packaged asset with the stored sound.
            assertArrayEquals(app.getAssets().open("audio/" + asset).readAllBytes(), in.readAllBytes());
        }
    }

    private void setWriteSettings(final int mode) {
        // The mode is set per op, uid and package, so only this app's write-settings right
        // changes.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private boolean broadcast(final String name) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.veltetro.masterankolibri.SetRingtoneService." + name).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio207201 radio = Host.launch(Audio207201.class);
        TrackInfoTest.pick(radio, 0, 3);
        // The refusal is a toast shown at once, before any service work; the run that follows must
        // send no RINGTONE_SET.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        Host.run();
        assertTrue(!broadcast("RINGTONE_SET"));
    }

    @Test
    public void storageRationaleNegativeLeavesNothingPending() {
        // With the rationale flag set, the page is expected to explain the permission in a dialog
        // before requesting it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        final Audio207199 page = Host.launch(Audio207199.class);
        TrackInfoTest.pick(page, 1, 2);
        assertEquals("Saving the sound needs permission to write to storage.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The negative button must not request the permission.
        assertNull(shadowOf(page).getLastRequestedPermission());
        // A late grant finds no pending track to set.
        page.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // With no track left pending, the late grant gives only this toast.
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        Host.run();
        assertTrue(!broadcast("RINGTONE_SET"));

        // The positive button asks for the permission for that track's request.
        TrackInfoTest.pick(page, 1, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Request code 2 is the same code passed to the late onRequestPermissionsResult above.
        assertEquals(2, shadowOf(page).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shareSendsTheComposedText() {
        final Audio207199 page = Host.launch(Audio207199.class);
        TrackInfoTest.pick(page, 1, 4);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A track that is not from the web shares only "Listening to" followed by its title.
        assertEquals("Listening to Meadow", share.getStringExtra(Intent.EXTRA_TEXT));

        // A web track adds its address; the options menu shares what the service plays.
        final Audio207201 radio = Host.launch(Audio207201.class);
        Host.play(100);
        shadowOf(radio).clickMenuItem(R.id.share);
        share = shadowOf(radio).getNextStartedActivity();
        // A web track adds a space and its stream address after the title.
        assertEquals("Listening to Kolibri Radio http://radio.masterankolibri.example:8000/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
