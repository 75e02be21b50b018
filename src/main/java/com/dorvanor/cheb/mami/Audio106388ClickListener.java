package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106388ClickListener implements DialogInterface.OnClickListener {
    final Audio106388 activity;

    Audio106388ClickListener(Audio106388 audio106388activity) {
        activity = audio106388activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Any button clears the flag; the index i is not checked.
        activity.showingTrackInfo = false;
    }
}
