package com.dorvanor.cheb.mami;

/**
 * Forwards loaded items to the activity and remembers the URL of some failures.
 */
final class Audio106396ItemLoadListener implements DownloadListener
{
    final Audio106396 audio;
    final AudioItem item;

    Audio106396ItemLoadListener(Audio106396 audio106396, AudioItem audiofeeditem)
    {
        audio = audio106396;
        item = audiofeeditem;
    }

    @Override
    public final void onLoaded(AudioResult audioresult)
    {
        audio.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String url, int code)
    {

        switch(code)
        {
        // Only codes -3 and -1 record the URL; all other codes are ignored.
        case -3: 
        case -1: 
            audio.lastHtml = url;
            break;
        }
    }
}
