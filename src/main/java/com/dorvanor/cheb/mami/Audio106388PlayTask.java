package com.dorvanor.cheb.mami;

final class Audio106388PlayTask implements Runnable {
    final Audio106388 activity;
    final AudioItem item;
    final AudioResult loadResult;

    Audio106388PlayTask(Audio106388 audio106388activity, AudioItem audioitem,
            AudioResult audioresult) {
        activity = audio106388activity;
        item = audioitem;
        loadResult = audioresult;
    }

    /**
     * Loads the result into the track-info fields and views, marks dialog 2 as showing, then
     * refreshes cache status for this item's id.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio106388.showTrackInfo(activity, item, loadResult);
        Audio106388.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio106388.refreshCacheStatus(activity, item.getUri());
    }
}
