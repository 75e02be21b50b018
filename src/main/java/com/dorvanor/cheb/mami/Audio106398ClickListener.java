/*
 * Clears showingTrackInfo when any button of its dialog is pressed, matching what
 * Audio106398CancelListener does on the cancel path.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106398ClickListener implements DialogInterface.OnClickListener {
    final Audio106398 activity;

    Audio106398ClickListener(Audio106398 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; the index which is not checked.
        activity.showingTrackInfo = false;
    }
}
