/*
 * Drives AudioCacheService through its intent actions against a LoopbackServer and checks the file
 * on disk, the item's status and the broadcasts sent. command sends the URI as both source and
 * filename, then runs Host until every started service is idle. broadcast scans all broadcasts
 * sent so far, so a match may come from an earlier step of the same test. The tests cover a full
 * download, an HTML answer, cancelling mid-transfer and reloading a saved cache into a second
 * service.
 */
package com.veltetro.masterankolibri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the service's names: actions are CACHE + "action." + name and broadcasts are CACHE
     * + "broadcast." + name.
     */
    private static final String CACHE = "com.veltetro.masterankolibri.AudioCache.";
    private static final String FROM_URI = "com.veltetro.masterankolibri.extra.FROM_URI";
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start();
        cache = Host.service(AudioCacheService.class);
    }

    private void command(final String action, final String uri) {
        app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
                .putExtra(FROM_URI, uri).putExtra("com.veltetro.masterankolibri.extra.FILENAME", uri));
        Host.run();
    }

    private boolean broadcast(final String name) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((CACHE + "broadcast." + name).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each byte is its index cast to byte, so the body repeats a 256-value pattern. A dropped or
     * misplaced chunk changes the comparison.
     */
    private static byte[] audio(final int size) {
        final byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            body[i] = (byte) i;
        }
        return body;
    }

    @Test
    public void downloadKeepsTheFileUntilDeleted() throws Exception {
        try (LoopbackServer server = new LoopbackServer("audio/mpeg", audio(5000), 0)) {
            final String uri = server.url("/song.mp3");
            command("DOWNLOAD", uri);
            final File file = new File(cache.getFilePath(uri));
            assertArrayEquals(audio(5000), Files.readAllBytes(file.toPath()));
            assertTrue(cache.getItem(uri).downloaded);
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
            assertTrue(broadcast("DOWNLOADED"));

            // A second download finds the file in the cache.
            command("DOWNLOAD", uri);
            assertTrue(broadcast("ALREADY_IN_CACHE"));
            // Still one request, so the second DOWNLOAD was answered from the cache without
            // touching the server.
            assertEquals(1, server.requests.get());

            // Deleting needs no network.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            command("DELETE", uri);
            // Deletion completes asynchronously, so the test polls for up to 10 s before checking
            // the file.
            Host.await(() -> !cache.isCached(uri));
            assertFalse(file.exists());
            assertFalse(cache.isCached(uri));
            assertTrue(broadcast("DELETED"));
        }
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        try (LoopbackServer server = new LoopbackServer("text/html; charset=utf-8", audio(100), 0)) {
            final String uri = server.url("/login");
            command("DOWNLOAD", uri);
            assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(cache.isCached(uri));
            assertTrue(broadcast("ERROR"));
        }
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        // A 50 ms pause after each 1 KB chunk splits the 100000-byte body into 98 chunks, about
        // 4.9 s. That leaves time to cancel.
        try (LoopbackServer server = new LoopbackServer("audio/mpeg", audio(100000), 50)) {
            final String uri = server.url("/long.mp3");
            // Started by hand rather than through command, since Host.run would drain the
            // downloader's looper and finish the transfer before a cancel could be sent.
            app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                    .putExtra(FROM_URI, uri));
            // The first delivery reaches the cache service, which starts a FileDownloader. The
            // second returns that downloader without draining its looper, so the transfer stays in
            // progress.
            Host.deliver(shadowOf(app).getNextStartedService());
            final FileDownloader downloader = (FileDownloader) Host.deliver(shadowOf(app).getNextStartedService());
            Host.await(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADING);
            cache.cancelDownload(uri);
            // Delivers the intent that cancelDownload started, then drains the downloader's own
            // looper so it acts on the cancel.
            Host.deliver(shadowOf(app).getNextStartedService());
            shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
            Host.idle();
            assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertTrue(server.requests.get() == 1);
        }
    }

    @Test
    public void savedCacheLoadsBackItsItems() throws Exception {
        try (LoopbackServer server = new LoopbackServer("audio/mpeg", audio(300), 0)) {
            final String uri = server.url("/kept.mp3");
            command("DOWNLOAD", uri);
            // An arbitrary progress value, checked after the reload to show that item fields
            // survive the save.
            cache.setProgress(uri, 42);
            command("SAVE_CACHE", "test_cache.dat");
            assertTrue(broadcast("SAVED"));

            // Built outside Host, so it shares no in-memory state with cache and learns of the
            // item only through the saved file.
            final AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
            assertFalse(other.contains(uri));
            other.load("test_cache.dat");
            Host.run();
            assertTrue(other.isCached(uri));
            assertEquals(42, other.getItem(uri).progress);
            assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
            assertEquals(cache.getFilePath(uri), other.getFilePath(uri));
        }
    }
}
