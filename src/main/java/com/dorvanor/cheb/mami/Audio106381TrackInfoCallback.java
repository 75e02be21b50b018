/*
 * Receives the tags read for one playlist item. It moves the activity from the lookup state
 * (dialog 3, with pendingTrack and infoTask set) to the track info state (dialog 2, with the
 * trackInfo fields filled in). Title and description always come from the item, never from the
 * tags.
 */
package com.dorvanor.cheb.mami;

final class Audio106381TrackInfoCallback implements TrackTagsCallback {
    final Audio106381 audio;
    final AudioItem item;

    Audio106381TrackInfoCallback(Audio106381 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * The tags read from the track fill the track info dialog, which then replaces dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackTags info) {
        this.audio.removeDialog(3);
        this.audio.pendingTrack = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        // A null result still opens dialog 2, with artist, album and year left blank.
        if (info != null) {
            this.audio.trackInfoArtist = info.getArtist();
            this.audio.trackInfoAlbum = info.getAlbum();
            this.audio.trackInfoYear = info.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always emptied here, whatever the tags hold.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // A zero offset makes the new dialog start at the top rather than where an earlier one was
        // scrolled.
        this.audio.trackInfoScrollY = 0;
        // The flag stays true until the dialog's click or cancel listener clears it.
        this.audio.showingTrackInfo = true;
        this.audio.infoTask = null;
        this.audio.showDialog(2);
    }
}
