package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106388CancelListener implements DialogInterface.OnCancelListener {
    final Audio106388 activity;

    Audio106388CancelListener(Audio106388 audio106388activity) {
        activity = audio106388activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        // Cancelling resets showingTrackInfo just as a button click does in
        // Audio106388ClickListener.
        activity.showingTrackInfo = false;
    }
}
