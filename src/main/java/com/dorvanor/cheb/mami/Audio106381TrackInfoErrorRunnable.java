/*
 * Holds only the activity, because reporting a failed lookup needs no playlist item. The message
 * comes from a string resource and is shown for the long toast duration.
 */
package com.dorvanor.cheb.mami;

import android.widget.Toast;

final class Audio106381TrackInfoErrorRunnable implements Runnable {
    final Audio106381 audio;

    Audio106381TrackInfoErrorRunnable(Audio106381 audio) {
        this.audio = audio;
    }

    /**
     * Posted when dialog 3 opens with no track to look up: it closes and a toast says so. The
     * track info fields are left untouched.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
