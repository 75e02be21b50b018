/*
 * Ends a failed track-info lookup by showing the track-info dialog anyway. The dialog is filled
 * only from what the AudioItem itself holds.
 */
package com.dorvanor.cheb.mami;

final class IoErrorRunnable implements Runnable {
    final Audio106386 activity;
    final AudioItem item;

    IoErrorRunnable(Audio106386 activity,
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
        activity.removeDialog(Audio106386.DIALOG_ID_GETTING_TRACK_INFO);
        // Both references are cleared because the lookup is over.
        activity.gettingTrackItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio106386.DIALOG_ID_TRACK_INFO);
    }
}
