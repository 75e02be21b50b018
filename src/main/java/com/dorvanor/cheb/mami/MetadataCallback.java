package com.dorvanor.cheb.mami;

final class MetadataCallback implements DownloadListener {
    final Audio106386 activity;
    final AudioItem item;

    MetadataCallback(Audio106386 audio106386activity,
            AudioItem audioitem) {
        activity = audio106386activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioResult audioresult) {
        activity.postTrackInfo(item, audioresult);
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
