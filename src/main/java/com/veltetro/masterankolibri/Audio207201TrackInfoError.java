package com.veltetro.masterankolibri;

import android.widget.Toast;

/**
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be retrieved.
 */
final class Audio207201TrackInfoError implements Runnable {
   final Audio207201 owner;


   Audio207201TrackInfoError(Audio207201 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
