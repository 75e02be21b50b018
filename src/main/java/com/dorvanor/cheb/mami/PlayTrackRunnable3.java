package com.dorvanor.cheb.mami;

final class PlayTrackRunnable3 implements Runnable
{
    final Audio106396 audio;
    final AudioItem item;
    final AudioResult source;

    PlayTrackRunnable3(Audio106396 audio106396, AudioItem audiofeeditem, AudioResult audioresult)
    {
        audio = audio106396;
        item = audiofeeditem;
        source = audioresult;
    }

    @Override
    public final void run()
    {
        // Replaces dialog 3 with dialog 2, filled from the loaded source, then shows the status
        // for the item's key.
        audio.removeDialog(3);
        Audio106396.showTrackInfo(audio, item, source);
        Audio106396.updateInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio106396.showStatus(audio, item.getKey());
    }
}
