/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled. The
 * info runnables set this flag true before showDialog(2).
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class DismissCancelListener implements android.content.DialogInterface.OnCancelListener
{
    final Audio106395 activity;

    DismissCancelListener(Audio106395 activity)
    {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
