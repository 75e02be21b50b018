package com.dorvanor.cheb.mami;

final class TrackInfoCallback implements DownloadListener {
    final Audio106385 activity;
    final AudioItem item;

    TrackInfoCallback(Audio106385 audio106385activity,
            AudioItem audioitem) {
        activity = audio106385activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioResult audioresult) {
        activity.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the URL in lastBadHtml, overwriting any earlier value;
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
