/*
 * Download callback for one track. It keeps the item it was created for, so a loaded result
 * reaches the activity together with that item.
 */
package com.dorvanor.cheb.mami;

/**
 * Forwards loaded items to the activity and remembers the URL of some failures.
 */
final class Audio106395ItemLoadListener implements DownloadListener
{
    final Audio106395 audio;
    final AudioItem item;

    Audio106395ItemLoadListener(Audio106395 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult result)
    {
        Audio106395.deliverTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String url, int code)
    {

        switch(code)
        {
        // Only codes -3 and -1 record the URL; all other codes are ignored.
        case -3: 
        case -1: 
            // Overwrites any earlier URL held in lastBadHtml. The item field plays no part in
            // error handling.
            audio.lastBadHtml = url;
            break;
        }
    }
}
