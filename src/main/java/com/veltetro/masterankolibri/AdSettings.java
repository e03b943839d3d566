// Plain stand-in for the app's ad settings: ad services are not rebuilt here, and ads stay off.
package com.veltetro.masterankolibri;

public final class AdSettings {
    static final class Holder {
        static final AdSettings INSTANCE = new AdSettings();
    }
}
