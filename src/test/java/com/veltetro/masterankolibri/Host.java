package com.veltetro.masterankolibri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the part of the device that Robolectric leaves out: registers the bound services' binders, delivers the
 * intents the app starts to one instance of each service, and gives the media player what a decoder would find.
 */
final class Host {
    /** Length of the app's audio clips. */
    static final int CLIP_MILLIS = 3000;

    /**
     * One controller per service class, so every intent reaches the same instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * Each start gets a higher id, as the system gives one per start.
     */
    private static int startId;

    /** Prepares a fresh device; call before launching a page. */
    static void start() {
        // Static state outlives a test, so instances from an earlier test are dropped.
        SERVICES.clear();
        // Sources starting with "http" last an hour (3600000 ms), and others last one clip. 50 is
        // the preparation delay in ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(source, "dataSource").startsWith("http") ? 3600000 : CLIP_MILLIS, 50));
        // The pages bind to the audio service only.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                service(AudioService.class).onBind(new Intent()));
    }

    /** Launches a page as the launcher does and runs what it starts. */
    static <T extends Activity> T launch(final Class<T> page) {
        final T activity = Robolectric.buildActivity(page).setup().get();
        run();
        return activity;
    }

    /** The one running instance of a service. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> type) {
        // The service is created, with onCreate run, on first use and then reused.
        return (T) SERVICES.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Delivers one intent to its service, and returns at once. */
    static Service deliver(final Intent intent) throws ClassNotFoundException {
        final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class);
        service(type);
        ((ServiceController<?>) SERVICES.get(type)).withIntent(intent).startCommand(0, ++startId);
        // This returns before an IntentService's queued work runs.
        return SERVICES.get(type).get();
    }

    /** Delivers every intent the app started, and what those start, until none is left; then idles. */
    static void run() {
        try {
            Intent intent;
            // Services started while handling an intent are picked up by later rounds until none
            // is left.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                final Service service = deliver(intent);
                if (service instanceof IntentService) {
                    // IntentService work runs on its own looper, which idling the main looper does
                    // not reach.
                    final Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
                idle();
            }
            idle();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread's pending work. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets playback time pass. */
    static void play(final long millis) {
        // Pending starts are run before and after, so services reacting to the elapsed time get
        // their intents.
        run();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }

    /** Runs the app's work until a background task's result has arrived (at most 10 s). */
    static void await(final BooleanSupplier done) throws InterruptedException {
        // After 10 s this returns without failing, leaving the caller's assertions to report it.
        final long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Sleeping lets real background threads make progress between runs.
            Thread.sleep(20);
            run();
        }
    }
}
