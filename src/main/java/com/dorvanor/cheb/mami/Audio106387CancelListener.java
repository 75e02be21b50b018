/*
 * Cancel listener that clears showingTrackInfo, so the activity no longer treats its track-info
 * dialog as shown.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106387CancelListener implements DialogInterface.OnCancelListener {
    final Audio106387 activity;

    Audio106387CancelListener(Audio106387 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
