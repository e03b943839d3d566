package com.veltetro.masterankolibri;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state and the download settings.
 */
public final class NetworkUtil {
    /**
     * @return true if the device has a connected network
     */
    static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as no network.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * @return the "keep downloaded files" setting, on unless turned off
     */
    static boolean canDelete() {
        // True when the setting was never saved.
        return settings().getBoolean("keep_downloaded_files", true);
    }

    /**
     * @return true if queued tracks are downloaded automatically: the setting is on and a network is there
     */
    static boolean canDownload() {
        // The setting is read first, so the network is checked only when automatic downloads are
        // on.
        return settings().getBoolean("auto_download", false) && isAvailable();
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }
}
