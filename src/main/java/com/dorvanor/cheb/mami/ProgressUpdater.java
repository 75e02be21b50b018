/*
 * Refreshes the seek bar and time label from the service's current position, and reposts
 * audio.positionUpdater every 1000 ms while playing. It does nothing without a service or a seek
 * bar.
 */
package com.dorvanor.cheb.mami;

final class ProgressUpdater implements Runnable {
    final Audio106381 audio;

    ProgressUpdater(Audio106381 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int progress = this.audio.audioService.getCurrentPosition();
                if (progress != -1) {
                    this.audio.seekBar.setProgress(progress);
                    this.audio.setCurrentTime(TimeFormatter.format(progress));
                } else {
                    this.audio.seekBar.setProgress(progress);
                    this.audio.setCurrentTime("0:00");
                }
                // Reposting only while playing means updates stop on pause or stop, until
                // something posts positionUpdater again.
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio .positionUpdater, 1000);
                }
            }
        }
    }
}
