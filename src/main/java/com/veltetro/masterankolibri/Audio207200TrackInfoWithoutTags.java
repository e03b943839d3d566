/*
 * Runnable that shows DIALOG_TRACK_INFO for an item without any tag lookup. It removes
 * DIALOG_GETTING_TRACK_INFO, clears the pending item and task, and fills the fields from the
 * item's title and description, leaving artist, album and year empty.
 */
package com.veltetro.masterankolibri;

final class Audio207200TrackInfoWithoutTags implements Runnable {
    final Audio207200 outer;
    final AudioItem item;

    Audio207200TrackInfoWithoutTags(Audio207200 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio207200.DIALOG_GETTING_TRACK_INFO);
        Audio207200.clearPendingTrackItem(this.outer);
        Audio207200.clearPendingTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio207200.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio207200.DIALOG_TRACK_INFO);
    }
}
