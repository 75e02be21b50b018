/*
 * Handles cancelling Audio106396's progress dialog: it stops the running infoTask and clears the
 * state that ties the dialog to a track.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class ProgressCancelListener implements android.content.DialogInterface.OnCancelListener
{
    final Audio106396 activity;

    ProgressCancelListener(Audio106396 activity)
    {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog)
    {
        // Without a running info task, cancelling leaves dialog 3 and the fields as they are.
        if(activity.infoTask != null)
        {
            // Passing true lets a running task be interrupted.
            activity.infoTask.cancel(true);
            // Clearing infoTask and pendingItem marks that no lookup is pending; removeDialog(3)
            // discards the dialog, so the next showDialog(3) builds a new one.
            activity.infoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
