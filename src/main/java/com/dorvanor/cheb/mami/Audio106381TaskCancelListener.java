/*
 * Ties the cancel action of dialog 3 to the running track info lookup. It stops the task and
 * forgets the track that was waiting for tags, so a later request starts from nothing.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106381TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio106381 audio;

    Audio106381TaskCancelListener(Audio106381 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a running lookup, cancelling leaves dialog 3 and the fields as they are.
        if (this.audio.infoTask != null) {
            // Passing true lets a running task be interrupted.
            this.audio.infoTask.cancel(true);
            // removeDialog drops the dialog instance, so the next showDialog(3) builds it again
            // instead of reusing this one.
            this.audio.infoTask = null;
            this.audio.pendingTrack = null;
            this.audio.removeDialog(3);
        }
    }
}
