/*
 * Deletes the given paths on a background thread and reports on the main thread whether all of
 * them were deleted.
 */
package com.veltetro.masterankolibri;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    /** Receives the result. */
    interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= tries every path even after a failure; with no paths the
            // result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onComplete(deleted);
    }
}
