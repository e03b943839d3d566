/*
 * Runnable that shows dialog 2 for an item without any tag lookup. It removes dialog 3, clears the
 * pending item and task, and fills the track info fields from the item's title and description,
 * leaving artist, album and year empty.
 */
package com.veltetro.masterankolibri;

final class Audio207199TrackInfoWithoutTags implements Runnable {
    final Audio207199 outer;
    final AudioItem item;

    Audio207199TrackInfoWithoutTags(Audio207199 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio207199.clearPendingTrackItem(this.outer);
        Audio207199.clearPendingTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio207199.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
