/*
 * Runs on Audio106396's UI thread once a track's source has loaded. It replaces the progress
 * dialog 3 with dialog 2, filled through setTrackInfo from the item and the loaded source.
 */
package com.dorvanor.cheb.mami;

final class Audio106396PlayTrackRunnable implements Runnable
{
    final Audio106396 audio;
    final AudioItem item;
    final AudioResult source;

    Audio106396PlayTrackRunnable(Audio106396 audio, AudioItem item, AudioResult source)
    {
        this.audio = audio;
        this.item = item;
        this.source = source;
    }

    @Override
    public final void run()
    {
        // Replaces dialog 3 with dialog 2, filled from the loaded source.
        audio.removeDialog(3);
        audio.setTrackInfo(item, source);
        // Applied after setTrackInfo, so new info always starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // Called last, after dialog 2 is shown, with the item's URI.
        audio.isNewHtml(item.getUri());
    }
}
