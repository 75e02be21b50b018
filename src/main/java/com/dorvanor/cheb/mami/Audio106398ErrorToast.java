/*
 * Runnable that closes dialog 3 and then shows the unable_to_get_track_info message as a long
 * toast on the activity.
 */
package com.dorvanor.cheb.mami;

import android.widget.Toast;

final class Audio106398ErrorToast implements Runnable {
    final Audio106398 activity;

    Audio106398ErrorToast(Audio106398 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before reporting the failure.
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        // makeText only builds the toast; nothing appears on screen until show is called.
        toast.show();
    }
}
