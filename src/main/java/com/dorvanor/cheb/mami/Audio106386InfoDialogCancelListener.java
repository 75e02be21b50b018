/*
 * Clears the activity's showingTrackInfo flag when the track info dialog is cancelled, so code
 * reading the flag sees the dialog as closed.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106386InfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio106386 activity;

    Audio106386InfoDialogCancelListener(Audio106386 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling resets showingTrackInfo just as a button click does in
        // Audio106386InfoDialogOkListener.
        activity.showingTrackInfo = false;
    }
}
