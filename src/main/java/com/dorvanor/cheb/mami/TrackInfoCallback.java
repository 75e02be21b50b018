/*
 * Takes the download outcome for one AudioItem on Audio106385. A loaded result goes to
 * showTrackInfo together with that item, and some error codes record the failing URL in
 * lastBadHtml.
 */
package com.dorvanor.cheb.mami;

final class TrackInfoCallback implements DownloadListener {
    final Audio106385 activity;
    final AudioItem item;

    TrackInfoCallback(Audio106385 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml, overwriting any earlier value;
        // every other error code is ignored here.
        switch (code) {
        case -3:
        case -1:
            activity.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
