/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.veltetro.masterankolibri;

import android.widget.Toast;

final class Audio207199TrackInfoError implements Runnable {
    final Audio207199 outer;

    Audio207199TrackInfoError(Audio207199 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
