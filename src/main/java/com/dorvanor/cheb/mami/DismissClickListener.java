/*
 * Clears the activity's showingTrackInfo flag when any button of its dialog is pressed. The which
 * argument is not used.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class DismissClickListener implements android.content.DialogInterface.OnClickListener
{
    final Audio106395 activity;

    DismissClickListener(Audio106395 activity)
    {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
    }
}
