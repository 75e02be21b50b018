/*
 * Receives a fetch's outcome for one AudioItem. A result goes on to the activity's postTrackInfo,
 * and some failures leave the URL in lastBadHtml.
 */
package com.dorvanor.cheb.mami;

final class MetadataCallback implements DownloadListener {
    final Audio106386 activity;
    final AudioItem item;

    MetadataCallback(Audio106386 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        // When HtmlFetchTask drives this listener, onLoaded runs after onError too, carrying
        // AudioResult.empty(). The item's details are shown even then.
        activity.postTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml, overwriting any earlier value;
        // every other error code is ignored here.
        switch (code) {
        // In HtmlFetchTask's codes, -3 is a malformed URL or refused connection and -1 a page that
        // was not a status line. -2 (other I/O) and HTTP statuses are left out.
        case -3:
        case -1:
            activity.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
