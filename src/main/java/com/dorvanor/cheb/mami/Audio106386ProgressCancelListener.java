/*
 * Cancel handler for the progress dialog of Audio106386: it stops the activity's running
 * trackInfoTask, clears both the task and gettingTrackItem references, and then removes the dialog
 * by its id.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106386ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio106386 activity;

    Audio106386ProgressCancelListener(Audio106386 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no trackInfoTask nothing happens, and dialog 3 is left open.
        if (activity.trackInfoTask != null) {
            // cancel(true) may interrupt the thread running the task.
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.gettingTrackItem = null;
            // removeDialog discards the managed instance, so the next showDialog for this id
            // builds a fresh dialog through onCreateDialog.
            activity.removeDialog(Audio106386.DIALOG_ID_GETTING_TRACK_INFO);
        }
    }
}
