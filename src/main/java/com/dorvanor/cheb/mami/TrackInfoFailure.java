/*
 * Handles a failed lookup for one AudioItem. It clears the lookup state on Audio106385 and shows
 * track info dialog 2, built from the item alone.
 */
package com.dorvanor.cheb.mami;

final class TrackInfoFailure implements Runnable {
    final Audio106385 activity;
    final AudioItem item;

    TrackInfoFailure(Audio106385 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; artist, album, year and
     * shoutcast fields are blanked rather than fetched.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // With pendingTrackItem and trackInfoLoader cleared, no lookup counts as in progress, so
        // the cancel listener for dialog 3 does nothing afterwards.
        activity.pendingTrackItem = null;
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Dialog 2 opens at the top for this new content.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
