/*
 * Ends a track-info lookup on Audio106396 by closing progress dialog 3 and opening dialog 2,
 * filled only from the item itself.
 */
package com.dorvanor.cheb.mami;

/**
 * Opens dialog 2 with only the title and description; all metadata fields stay blank. It runs
 * when the asset could not be opened, whatever its name says.
 */
final class SaveErrorRunnable implements Runnable
{
    final Audio106396 audio;
    final AudioItem item;

    SaveErrorRunnable(Audio106396 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Removed first, so the progress dialog does not linger behind the info dialog.
        audio.removeDialog(3);
        // Both resets run before the fields are set, so the assignments below are kept.
        audio.pendingItem = null;
        audio.infoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Reset so that ScrollToBottomRunnable scrolls the new dialog's text to the top rather
        // than to an offset left from a previous track.
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the activity knows the info dialog is up when it builds or
        // restores it.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
