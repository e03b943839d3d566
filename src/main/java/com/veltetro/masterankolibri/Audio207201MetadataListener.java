/*
 * Receives the result of a metadata lookup for one selected track: a success passes the metadata
 * to the owner's showTrackInfo, and an error may keep the raw response on the owner.
 */
package com.veltetro.masterankolibri;

final class Audio207201MetadataListener implements MetadataTask.LookupListener {
   final Audio207201 owner;
   final AudioItem selectedTrack;


   Audio207201MetadataListener(Audio207201 owner, AudioItem selectedTrack) {
      this.owner = owner;
      this.selectedTrack = selectedTrack;
   }

   @Override
   public final void onLookupSuccess(TrackMetadata result) {
      Audio207201.showTrackInfo(this.owner, this.selectedTrack, result);
   }

   @Override
   public final void onLookupError(String response, int code) {
      // Only codes -3 and -1 store the response in the owner's lastBadHtml; any other code is
      // ignored.
      switch(code) {
      case -3:
      case -1:
         this.owner.lastBadHtml = response;
         break;
      default:
         break;
      }

   }
}
