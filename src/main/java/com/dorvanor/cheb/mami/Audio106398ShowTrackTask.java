/*
 * Runnable that finishes a track-info request without fetched data. It closes dialog 3, drops
 * pendingItem and decodeTask, and shows dialog 2 built from the item's own title and description.
 */
package com.dorvanor.cheb.mami;

final class Audio106398ShowTrackTask implements Runnable {
    final Audio106398 activity;
    final AudioItem item;

    Audio106398ShowTrackTask(Audio106398 activity,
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
        activity.pendingItem = null;
        activity.decodeTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Starts the new dialog at the top, since Audio106398ScrollTask scrolls to this value.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
