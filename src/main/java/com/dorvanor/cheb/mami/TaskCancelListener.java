/*
 * When its dialog is cancelled, cancels the running metadata task and clears it, along with the
 * pending track info item and dialog 3. If no task is set, it does nothing.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class TaskCancelListener implements android.content.DialogInterface.OnCancelListener
{
    final Audio106395 activity;

    TaskCancelListener(Audio106395 activity)
    {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog)
    {
        if(activity.metadataTask != null)
        {
            activity.metadataTask.cancel(true);
            Audio106395.clearMetadataTask(activity);
            Audio106395.clearTrackInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
