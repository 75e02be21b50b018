/*
 * Switches Audio106381 from dialog 3 to dialog 2 for one item. It removes dialog 3, loads the
 * item's info, and resets trackInfoScrollY to 0 before showDialog(2), so the dialog opens with
 * fresh content at the top.
 */
package com.dorvanor.cheb.mami;

final class PlayTrackRunnable implements Runnable {
    final Audio106381 audio;
    final AudioItem item;
    final AudioResult callback;

    PlayTrackRunnable(Audio106381 audio, AudioItem item, AudioResult callback) {
        this.audio = audio;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.updateTrackInfo(this.item, this.callback);
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
