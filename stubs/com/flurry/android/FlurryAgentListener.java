// Stand-in for Flurry Analytics' session listener (com.flurry.android): analytics are not rebuilt here.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
