// Plain stand-in for the Flurry Analytics agent (com.flurry.android): analytics services are not rebuilt; it
// keeps the settings it is given, logs the start and starts the session listener.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static String versionName;

    public static void setVersionName(final String version) {
        versionName = version;
    }

    /** Starts a session with the builder's settings. */
    public static void init(final FlurryAgentListener listener, final boolean logEnabled, final int logLevel,
            final long continueSessionMillis, final boolean captureExceptions, final boolean pulseEnabled,
            final boolean includeBackgroundSessions, final int performanceMetrics, final Context context,
            final String apiKey) {
        // Every setting and the apiKey are ignored; the real agent uses them to report sessions.
        Log.i("FlurryAgent", "analytics stand-in " + versionName + " started for " + context.getPackageName());
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static class Builder {
        public static FlurryAgentListener listener;
        public boolean logEnabled = true;
        public int logLevel = Log.WARN;
        public long continueSessionMillis = 10000L;
        public boolean captureExceptions = true;
        public boolean pulseEnabled;
        public boolean includeBackgroundSessions;
        public int performanceMetrics;
    }
}
