/*
 * Holds the activity so the track info dialog's button can reset its showingTrackInfo flag; which
 * button was pressed is ignored.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106381ClickListener implements DialogInterface.OnClickListener {
    final Audio106381 audio;

    Audio106381ClickListener(Audio106381 audio) {
        this.audio = audio;
    }

    /**
     * OK on the track info dialog: the dialog is closed, so a recreation does not bring it back.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
