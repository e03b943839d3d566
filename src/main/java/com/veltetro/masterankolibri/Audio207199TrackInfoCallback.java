/*
 * Callback that, once track info is ready, removes dialog 3 and fills the activity's track info
 * fields from the item and the returned tags. It then clears the pending item and task and shows
 * dialog 2.
 */
package com.veltetro.masterankolibri;

final class Audio207199TrackInfoCallback implements DialogCallback {
    final Audio207199 outer;
    final AudioItem item;

    Audio207199TrackInfoCallback(Audio207199 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio207199.clearPendingTrackItem(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still leads to the dialog, with empty artist, album and year, so only the
        // item's own title and description are shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio207199.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        Audio207199.clearPendingTask(this.outer);
        // Every field and the showingTrackInfo flag are set before this call, so they are in place
        // when dialog 2 is shown.
        this.outer.showDialog(2);
    }
}
