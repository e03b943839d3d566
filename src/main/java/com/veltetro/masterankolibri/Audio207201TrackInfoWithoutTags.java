package com.veltetro.masterankolibri;

/**
 * Fallback that shows dialog 2 using only the selected track's own title and description, after
 * closing dialog 3 and clearing the owner's pending item and task.
 */
final class Audio207201TrackInfoWithoutTags implements Runnable {
   final Audio207201 owner;
   final AudioItem selectedTrack;


   Audio207201TrackInfoWithoutTags(Audio207201 owner, AudioItem selectedTrack) {
      this.owner = owner;
      this.selectedTrack = selectedTrack;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio207201.clearPendingTrackItem(this.owner);
      Audio207201.clearPendingTask(this.owner);
      this.owner.trackInfoTitle = this.selectedTrack.title;
      // These four fields are set to empty strings, the same as the null-info case in
      // Audio207201TrackInfoCallback, so no earlier track's values remain.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.selectedTrack.description;
      Audio207201.resetTrackInfoScroll(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
