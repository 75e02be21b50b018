/*
 * Clears the activity's showingTrackInfo flag when the track info dialog is cancelled, so code
 * reading the flag sees the dialog as closed.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106385InfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio106385 activity;

    Audio106385InfoDialogCancelListener(Audio106385 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling resets showingTrackInfo just as a button click does in
        // Audio106385InfoDialogOkListener.
        activity.showingTrackInfo = false;
    }
}
