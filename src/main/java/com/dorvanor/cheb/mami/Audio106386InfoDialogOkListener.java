/*
 * Clears the showingTrackInfo flag on the Audio106386 it was built with whenever a button of the
 * dialog it is attached to is clicked, whatever button index arrives.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106386InfoDialogOkListener implements DialogInterface.OnClickListener {
    final Audio106386 activity;

    Audio106386InfoDialogOkListener(Audio106386 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; the index which is not checked.
        activity.showingTrackInfo = false;
    }
}
