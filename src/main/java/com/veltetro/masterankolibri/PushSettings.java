// Plain stand-in for the app's push settings: push services are not rebuilt here, and push stays off.
package com.veltetro.masterankolibri;

public final class PushSettings {
    static final class Holder {
        static final PushSettings INSTANCE = new PushSettings();
    }
}
