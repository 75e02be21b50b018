/*
 * Ends a failed track-info lookup on an Audio106396 screen by removing dialog 3 and showing a long
 * toast saying the info could not be fetched.
 */
package com.dorvanor.cheb.mami;

import android.widget.Toast;

final class NoItemRunnable implements Runnable
{
    final Audio106396 activity;

    NoItemRunnable(Audio106396 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The track info fields are left untouched.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
