package com.veltetro.masterankolibri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the app's own clients of a service.
 *
 * @param <T> service type
 */
public class LocalBinder<T> extends Binder {
    /** The bound service. */
    final WeakReference<T> serviceRef;

    /**
     * @param service the bound service
     */
    LocalBinder(final T service) {
        // Held weakly so the binder does not keep the service alive; get() may then return null.
        serviceRef = new WeakReference<T>(service);
    }
}
