/*
 * Shows track info straight from an item without loading tags. It removes dialog 3 and clears the
 * pending item and the metadata task before filling the fields and calling showDialog(2).
 */
package com.dorvanor.cheb.mami;

/**
 * Opens dialog 2 with only the title and description; all metadata fields stay blank.
 */
final class ShowInfoRunnable implements Runnable
{
    final Audio106395 audio;
    final AudioItem item;

    ShowInfoRunnable(Audio106395 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio106395.clearTrackInfoItem(audio);
        // InfoLoadListener clears the task after filling the fields, while this path clears it
        // before. Either way it is cleared before showDialog(2).
        Audio106395.clearMetadataTask(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio106395.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
