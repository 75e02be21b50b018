package com.dorvanor.cheb.mami;

final class Audio106398InfoCallback implements InfoCallback2 {
    final Audio106398 activity;
    final AudioItem item;

    Audio106398InfoCallback(Audio106398 audio106398activity,
            AudioItem audioitem) {
        activity = audio106398activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        // Title and description always come from the item, so they are set even when no track
        // info arrives.
        activity.trackInfoTitle = item.getTitle();
        if (trackinfo2 != null) {
            activity.trackInfoArtist = trackinfo2.getArtist();
            activity.trackInfoAlbum = trackinfo2.getAlbum();
            activity.trackInfoYear = trackinfo2.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.decodeTask = null;
        activity.showDialog(2);
    }
}
