/*
 * Cancel listener that clears showingTrackInfo, so the activity no longer treats its track-info
 * dialog as shown.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106388CancelListener implements DialogInterface.OnCancelListener {
    final Audio106388 activity;

    Audio106388CancelListener(Audio106388 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
