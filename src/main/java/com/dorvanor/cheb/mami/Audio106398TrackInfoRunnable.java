/*
 * Runnable that shows a fetched stream result. It closes dialog 3, has the activity copy item and
 * loadResult into its track-info fields, and opens dialog 2.
 */
package com.dorvanor.cheb.mami;

final class Audio106398TrackInfoRunnable implements Runnable {
    final Audio106398 activity;
    final AudioItem item;
    final AudioResult loadResult;

    Audio106398TrackInfoRunnable(Audio106398 activity, AudioItem item,
            AudioResult loadResult) {
        this.activity = activity;
        this.item = item;
        this.loadResult = loadResult;
    }

    /**
     * Loads the result into the track-info fields and marks dialog 2 as showing.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.applyTrackInfo(item, loadResult);
        // Set after applyTrackInfo so the offset is zero whatever that call leaves in it.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
