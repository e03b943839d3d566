package com.veltetro.masterankolibri;

import android.os.AsyncTask;

/**
 * A background lookup that a page can cancel.
 *
 * @param <P> what is looked up
 * @param <R> result
 */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
