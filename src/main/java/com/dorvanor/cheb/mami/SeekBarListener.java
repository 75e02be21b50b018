/*
 * Seeks the service when the user drags the seek bar, but only while playback is active; the time
 * label follows the drag either way.
 */
package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio106381 audio;

    SeekBarListener(Audio106381 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is false for setProgress calls such as those from ProgressUpdater, so those
        // updates never seek back.
        if ((fromUser) && (this.audio.audioService != null)) {
            if (this.audio.isPlaybackActive()) {
                this.audio.audioService.seekTo(progress);
            }
            this.audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
