/*
 * Handles a cancel of dialog 3 on Audio106385. It stops the running lookup, forgets the pending
 * item and closes the dialog.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio106385 activity;

    TrackInfoProgressCancelListener(Audio106385 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no trackInfoLoader nothing happens, and dialog 3 is left open.
        if (activity.trackInfoLoader != null) {
            // cancel(true) may interrupt the thread running the task.
            activity.trackInfoLoader.cancel(true);
            // With the loader and item cleared, a second cancel does nothing and no lookup counts
            // as pending.
            activity.trackInfoLoader = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(3);
        }
    }
}
