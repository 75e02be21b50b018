/*
 * Dialog cancel listener that clears Audio106396.showingTrackInfo, so the activity stops treating
 * the track info dialog as open once the dialog is cancelled.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106396TrackInfoCancelListener implements android.content.DialogInterface.OnCancelListener
{
    final Audio106396 activity;

    Audio106396TrackInfoCancelListener(Audio106396 activity)
    {
        this.activity = activity;
    }

    /**
     * Marks the track info dialog closed when it is cancelled.
     */
    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
