/*
 * Holds the activity so that cancelling the track info dialog can reset its showingTrackInfo flag;
 * the other track info fields keep their values.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106381CancelListener implements DialogInterface.OnCancelListener {
    final Audio106381 audio;

    Audio106381CancelListener(Audio106381 audio) {
        this.audio = audio;
    }

    /**
     * Back on the track info dialog: the dialog is closed, so a recreation does not bring it back.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
