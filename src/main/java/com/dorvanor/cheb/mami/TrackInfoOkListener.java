/*
 * Clears the showingTrackInfo flag of Audio106396 when any button of the track info dialog is
 * clicked; the which argument is ignored.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class TrackInfoOkListener implements android.content.DialogInterface.OnClickListener
{
    final Audio106396 activity;

    TrackInfoOkListener(Audio106396 activity)
    {
        this.activity = activity;
    }

    /**
     * Marks the track info dialog closed on any button click.
     */
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
    }
}
