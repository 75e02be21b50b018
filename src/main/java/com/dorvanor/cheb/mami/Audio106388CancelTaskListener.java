/*
 * When dialog 3 is cancelled, interrupts any running decode task and forgets the item it was
 * working on.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106388CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio106388 activity;

    Audio106388CancelTaskListener(Audio106388 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task the cancel is a no-op, so a second cancel, or one after decodeTask was
        // cleared, changes nothing.
        if (activity.decodeTask != null) {
            activity.decodeTask.cancel(true);
            activity.decodeTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
