/*
 * Receives fetched tags for one item, fills the activity's track-info fields, then closes dialog
 * 3, clears the pending item and task, and shows dialog 2.
 */
package com.dorvanor.cheb.mami;

final class Audio106387InfoCallback implements TrackTagsCallback {
    final Audio106387 activity;
    final AudioItem item;

    Audio106387InfoCallback(Audio106387 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags tags) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        // Title and description always come from the item, so they are set even when no track
        // info arrives.
        activity.trackInfoTitle = item.getTitle();
        // Null tags blank artist, album and year, so values left from an earlier track are never
        // shown for this one.
        if (tags != null) {
            activity.trackInfoArtist = tags.getArtist();
            activity.trackInfoAlbum = tags.getAlbum();
            activity.trackInfoYear = tags.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Resetting to 0 makes the dialog start at the top, since ScrollTask scrolls to this
        // value.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.decodeTask = null;
        activity.showDialog(2);
    }
}
