package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106385InfoDialogOkListener implements DialogInterface.OnClickListener {
    final Audio106385 activity;

    Audio106385InfoDialogOkListener(Audio106385 audio106385activity) {
        activity = audio106385activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Any button clears the flag; the index i is not checked.
        activity.showingTrackInfo = false;
    }
}
