// Plain stand-in for the app's ad helper: ad services are not rebuilt here, so no ad is loaded and the
// page's ad area stays hidden.
package com.veltetro.masterankolibri;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad calls made by the pages. No ad is ever loaded, so loadAd only hides the ad area and the other
 * calls do nothing.
 */
public final class AdHelper {
    /** Initializes the ad network; there is none to start. */
    static void init() {
    }

    /**
     * Hides the page's ad area, since no ad is loaded.
     *
     * @param activity the page
     * @param adLayout the ad area, or null
     */
    static void loadAd(final Activity activity, final LinearLayout adLayout) {
        // A page without an ad area passes null, and nothing is changed then.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Resumes the ad view; there is none. */
    static void resume() {
    }
}
