package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106388ClickListener implements DialogInterface.OnClickListener {
    final Audio106388 activity;

    Audio106388ClickListener(Audio106388 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; the index which is not checked.
        activity.showingTrackInfo = false;
    }
}
