/*
 * Carries a finished load result for one AudioItem to Audio106385 as a Runnable, so it can be
 * posted. When run, it replaces dialog 3 with dialog 2.
 */
package com.dorvanor.cheb.mami;

final class TrackInfoPoster implements Runnable {
    final Audio106385 activity;
    final AudioItem item;
    final AudioResult loadResult;

    TrackInfoPoster(Audio106385 activity, AudioItem item,
            AudioResult loadResult) {
        this.activity = activity;
        this.item = item;
        this.loadResult = loadResult;
    }

    /**
     * Loads the result into the track-info fields, marks dialog 2 as showing and shows it from
     * the top.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, loadResult);
        // This is set after setTrackInfo, so dialog 2 opens at the top whatever setTrackInfo
        // leaves behind.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
