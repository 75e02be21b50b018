package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106387ClickListener implements DialogInterface.OnClickListener {
    final Audio106387 activity;

    Audio106387ClickListener(Audio106387 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; the index which is not checked.
        activity.showingTrackInfo = false;
    }
}
