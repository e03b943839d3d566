/*
 * Runnable that removes the DIALOG_GETTING_TRACK_INFO dialog from the activity and shows a long
 * toast saying the track info could not be fetched.
 */
package com.veltetro.masterankolibri;

import android.widget.Toast;

final class Audio207200TrackInfoError implements Runnable {
    final Audio207200 outer;

    Audio207200TrackInfoError(Audio207200 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio207200.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
