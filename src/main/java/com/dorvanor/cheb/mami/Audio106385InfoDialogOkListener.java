/*
 * Clears showingTrackInfo when a track info dialog button is pressed, keeping the flag in line
 * with the cancel path of the same dialog.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106385InfoDialogOkListener implements DialogInterface.OnClickListener {
    final Audio106385 activity;

    Audio106385InfoDialogOkListener(Audio106385 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; the index which is not checked.
        activity.showingTrackInfo = false;
    }
}
