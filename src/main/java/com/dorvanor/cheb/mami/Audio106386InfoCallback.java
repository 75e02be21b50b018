/*
 * Completes a track-info lookup for one item. It removes the getting-info dialog and fills the
 * activity's trackInfo fields from the item and any returned tags. It then resets the scroll,
 * marks the dialog shown and opens the track info dialog.
 */
package com.dorvanor.cheb.mami;

final class Audio106386InfoCallback implements TrackTagsCallback {
    final Audio106386 activity;
    final AudioItem item;

    Audio106386InfoCallback(Audio106386 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags tags) {
        activity.removeDialog(Audio106386.DIALOG_ID_GETTING_TRACK_INFO);
        activity.gettingTrackItem = null;
        // Title and description always come from the item, so they are set even when no track
        // info arrives.
        activity.trackInfoTitle = item.getTitle();
        if (tags != null) {
            activity.trackInfoArtist = tags.getArtist();
            activity.trackInfoAlbum = tags.getAlbum();
            activity.trackInfoYear = tags.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied here, while the year comes only from the tags.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // trackInfoTask is cleared after the fields are set and just before the dialog opens.
        activity.trackInfoTask = null;
        activity.showDialog(Audio106386.DIALOG_ID_TRACK_INFO);
    }
}
