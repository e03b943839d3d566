package com.veltetro.masterankolibri;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped.
 */
public final class Blinker {
    /** Interval between two runs. */
    private static final long INTERVAL_MILLIS = 500L;

    /** Main thread handler. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Runs the task and schedules the next run. */
    private final Runnable tick;

    /**
     * @param task task to run on each blink
     */
    Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The next run is posted only after the task returns, so runs never overlap and
                // are at least 500 ms apart.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking. */
    void start() {
        // Removing first keeps a repeated start() from running two chains at once; the first run
        // comes one interval later, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /** Stops blinking. */
    void stop() {
        handler.removeCallbacks(tick);
    }
}
