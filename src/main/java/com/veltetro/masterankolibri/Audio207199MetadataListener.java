/*
 * Lookup listener bound to one activity and one audio item: a successful metadata lookup is handed
 * to the activity's showTrackInfo for that item.
 */
package com.veltetro.masterankolibri;

final class Audio207199MetadataListener implements MetadataTask.LookupListener {
    final Audio207199 outer;
    final AudioItem item;

    Audio207199MetadataListener(Audio207199 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLookupSuccess(TrackMetadata metadata) {
        Audio207199.showTrackInfo(this.outer, this.item, metadata);
    }

    @Override
    public final void onLookupError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned HTML on the activity; every other code is
        // dropped.
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
