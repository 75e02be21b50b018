/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is registered on is
 * cancelled.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106398CancelListener implements DialogInterface.OnCancelListener {
    /**
     * The activity that owns showingTrackInfo; the listener keeps it for as long as the dialog
     * holds the listener.
     */
    final Audio106398 activity;

    Audio106398CancelListener(Audio106398 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling resets showingTrackInfo just as a button click does in
        // Audio106398ClickListener.
        activity.showingTrackInfo = false;
    }
}
