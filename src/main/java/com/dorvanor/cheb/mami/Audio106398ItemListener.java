package com.dorvanor.cheb.mami;

final class Audio106398ItemListener implements DownloadListener {
    final Audio106398 activity;
    final AudioItem item;

    Audio106398ItemListener(Audio106398 audio106398activity,
            AudioItem audioitem) {
        activity = audio106398activity;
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
