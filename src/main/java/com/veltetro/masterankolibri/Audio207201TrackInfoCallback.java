/*
 * Once track info is ready, closes dialog 3, fills the owner's trackInfo fields from the selected
 * track and the returned info, resets scroll, clears pending state, then shows dialog 2.
 */
package com.veltetro.masterankolibri;

final class Audio207201TrackInfoCallback implements DialogCallback {
   final Audio207201 owner;
   final AudioItem selectedTrack;


   Audio207201TrackInfoCallback(Audio207201 owner, AudioItem selectedTrack) {
      this.owner = owner;
      this.selectedTrack = selectedTrack;
   }

   @Override
   public final void onTrackInfoReady(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio207201.clearPendingTrackItem(this.owner);
      this.owner.trackInfoTitle = this.selectedTrack.title;
      // A null info still opens dialog 2, with artist, album and year set to empty strings so no
      // earlier track's values remain.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.selectedTrack.description;
      Audio207201.resetTrackInfoScroll(this.owner);
      this.owner.showingTrackInfo = true;
      Audio207201.clearPendingTask(this.owner);
      this.owner.showDialog(2);
   }
}
