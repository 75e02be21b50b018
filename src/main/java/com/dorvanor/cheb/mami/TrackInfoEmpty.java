/*
 * Reports on Audio106385 that track info could not be fetched. It closes dialog 3 first and then
 * shows a long toast.
 */
package com.dorvanor.cheb.mami;

import android.widget.Toast;

final class TrackInfoEmpty implements Runnable {
    final Audio106385 activity;

    TrackInfoEmpty(Audio106385 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before reporting the failure.
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
