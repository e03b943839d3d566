/*
 * Callback that, once track info is ready, removes the DIALOG_GETTING_TRACK_INFO dialog and fills
 * the activity's track info fields from the item and the returned tags. It then clears the pending
 * item and task and shows DIALOG_TRACK_INFO.
 */
package com.veltetro.masterankolibri;

final class Audio207200TrackInfoCallback implements DialogCallback {
    final Audio207200 outer;
    final AudioItem item;

    Audio207200TrackInfoCallback(Audio207200 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        this.outer.removeDialog(Audio207200.DIALOG_GETTING_TRACK_INFO);
        Audio207200.clearPendingTrackItem(this.outer);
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
        Audio207200.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        Audio207200.clearPendingTask(this.outer);
        // Every field and the showingTrackInfo flag are set before this call, so they are in place
        // when DIALOG_TRACK_INFO is shown.
        this.outer.showDialog(Audio207200.DIALOG_TRACK_INFO);
    }
}
