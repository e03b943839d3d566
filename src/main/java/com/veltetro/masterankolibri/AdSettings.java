// Plain stand-in for the app's ad settings: ad services are not rebuilt here, and ads stay off.
package com.veltetro.masterankolibri;

public final class AdSettings {
    /** True when ads are shown. */
    final boolean enabled = false;

    static final class Holder {
        static final AdSettings INSTANCE = new AdSettings();
    }
}
