package com.dorvanor.cheb.mami;

final class Audio106387ShowTrackTask implements Runnable {
    final Audio106387 activity;
    final AudioItem item;

    Audio106387ShowTrackTask(Audio106387 audio106387activity,
            AudioItem audioitem) {
        activity = audio106387activity;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and URL; artist, album, year and shoutcast fields
     * are blanked rather than fetched.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio106387.clearTrackInfo(activity);
        Audio106387.prepareTrackInfo(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        Audio106387.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
