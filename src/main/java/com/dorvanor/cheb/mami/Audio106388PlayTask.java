package com.dorvanor.cheb.mami;

final class Audio106388PlayTask implements Runnable {
    final Audio106388 activity;
    final AudioItem item;
    final AudioResult loadResult;

    Audio106388PlayTask(Audio106388 activity, AudioItem item,
            AudioResult loadResult) {
        this.activity = activity;
        this.item = item;
        this.loadResult = loadResult;
    }

    /**
     * Loads the result into the track-info fields and marks dialog 2 as showing. The closing
     * check of the item's URI against lastBadHtml has no effect.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.applyTrackInfo(item, loadResult);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.isNewBadHtml(item.getUri());
    }
}
