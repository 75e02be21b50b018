/*
 * Swaps the waiting dialog for the track-info dialog once a result has arrived. The waiting dialog
 * is removed first, so the two are never shown together.
 */
package com.dorvanor.cheb.mami;

final class ItemInfoRunnable implements Runnable {
    final Audio106386 activity;
    final AudioItem item;
    final AudioResult loadResult;

    ItemInfoRunnable(Audio106386 activity, AudioItem item,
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
        activity.removeDialog(Audio106386.DIALOG_ID_GETTING_TRACK_INFO);
        // applyTrackInfo fills the activity's track-info fields from the item and the result
        // before the dialog reads them.
        Audio106386.applyTrackInfo(activity, item, loadResult);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio106386.DIALOG_ID_TRACK_INFO);
    }
}
