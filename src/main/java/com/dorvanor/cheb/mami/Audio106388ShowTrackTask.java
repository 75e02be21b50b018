package com.dorvanor.cheb.mami;

final class Audio106388ShowTrackTask implements Runnable {
    final Audio106388 activity;
    final AudioItem item;

    Audio106388ShowTrackTask(Audio106388 audio106388activity,
            AudioItem audioitem) {
        activity = audio106388activity;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and URL; artist, album, year and shoutcast fields
     * are blanked rather than fetched.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio106388.clearTrackInfo(activity);
        Audio106388.prepareTrackInfo(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUri();
        Audio106388.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
