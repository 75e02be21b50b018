/*
 * Ends a track-info lookup that produced nothing by removing the waiting dialog and showing a long
 * failure toast. The track-info dialog is not shown.
 */
package com.dorvanor.cheb.mami;

import android.widget.Toast;

final class NullItemRunnable implements Runnable {
    final Audio106386 activity;

    NullItemRunnable(Audio106386 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before reporting the failure.
        activity.removeDialog(Audio106386.DIALOG_ID_GETTING_TRACK_INFO);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
