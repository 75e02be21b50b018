package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106387ClickListener implements DialogInterface.OnClickListener {
    final Audio106387 activity;

    Audio106387ClickListener(Audio106387 audio106387activity) {
        activity = audio106387activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Any button clears the flag; the index i is not checked.
        activity.showingTrackInfo = false;
    }
}
