// Plain stand-in for the Flurry Analytics agent (com.flurry.android, called by its shrunk names): analytics
// services are not rebuilt; it keeps the settings it is given, logs the start and starts the session listener.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static String agentVersion;

    /** Sets the agent version. */
    public static void a(final String version) {
        agentVersion = version;
    }

    /** Starts a session with the builder's settings. */
    public static void a(final FlurryAgentListener listener, final boolean logEnabled, final int logLevel,
            final long continueSessionMillis, final boolean captureExceptions, final boolean pulseEnabled,
            final boolean includeBackgroundSessions, final int performanceMetrics, final Context context,
            final String apiKey) {
        Log.i("FlurryAgent", "analytics stand-in " + agentVersion + " started for " + context.getPackageName());
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static class Builder {
        public static FlurryAgentListener a;
        public boolean b = true;
        public int c = Log.WARN;
        public long d = 10000L;
        public boolean e = true;
        public boolean f;
        public boolean g;
        public int h;
    }
}
