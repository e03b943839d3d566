/*
 * Application class that installs multidex support before anything else runs. Its onCreate keeps
 * the application context and resources in static fields, starts Flurry Analytics with a session
 * listener, and then calls the ad helper's init.
 */
package com.veltetro.masterankolibri;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    /**
     * Set in onCreate, so getAppContext returns null for any caller that runs before the
     * application has been created.
     */
    private static Context appContext;
    private static Resources resources;
    
    public static Context getAppContext() {
        return appContext;
    }

    private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached, so classes from secondary dex files can
        // be loaded before onCreate or any other component code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();

        // Configure and start Flurry Analytics
        FlurryAgent.setVersionName("5.0.12");
        FlurryAgent.Builder flurryConfig = new FlurryAgent.Builder();
        flurryConfig.logEnabled = false;
        flurryConfig.logLevel = Log.VERBOSE;
        FlurryAgent.Builder.listener = new FlurrySessionListener();
        FlurryAgent.init(FlurryAgent.Builder.listener, flurryConfig.logEnabled, flurryConfig.logLevel,
                flurryConfig.continueSessionMillis, flurryConfig.captureExceptions,
                flurryConfig.pulseEnabled, flurryConfig.includeBackgroundSessions, flurryConfig.performanceMetrics, this,
                "FLURRY_API_KEY");

        AdHelper.init();
    }

}
