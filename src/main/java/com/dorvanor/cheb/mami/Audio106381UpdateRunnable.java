/*
 * Opens the track info dialog for one item without any tags. Like the tag callback's null case, it
 * fills dialog 2 from the item's title and description and blanks the other fields.
 */
package com.dorvanor.cheb.mami;

final class Audio106381UpdateRunnable implements Runnable {
    final Audio106381 audio;
    final AudioItem item;

    Audio106381UpdateRunnable(Audio106381 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Posted when the asset cannot be opened: dialog 2 shows only the item's title and
     * description. The caller has already cleared the lookup state.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // Resetting the offset to the top, as the tag callback also does, keeps an earlier
        // dialog's scroll position from carrying over.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
