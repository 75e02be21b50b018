package com.dorvanor.cheb.mami;

final class Audio106388ItemListener implements DownloadListener {
    final Audio106388 activity;
    final AudioItem item;

    Audio106388ItemListener(Audio106388 audio106388activity,
            AudioItem audioitem) {
        activity = audio106388activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioResult audioresult) {
        activity.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml, overwriting any earlier value;
        // every other error code is ignored here.
        switch (i) {
        case -3:
        case -1:
            activity.lastBadHtml = s;
            break;
        default:
            break;
        }
    }
}
