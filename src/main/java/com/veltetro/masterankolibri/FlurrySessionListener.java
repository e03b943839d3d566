// Plain stand-in for the app's Flurry session listener: analytics are not rebuilt here.
package com.veltetro.masterankolibri;

import android.util.Log;

import com.flurry.android.FlurryAgentListener;

final class FlurrySessionListener implements FlurryAgentListener {
    @Override
    public void onSessionStarted() {
        // Only logs; nothing else happens when an analytics session starts.
        Log.d("FlurrySessionListener", "analytics session started");
    }
}
