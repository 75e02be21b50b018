/*
 * Handles user drags on the activity's seek bar. It seeks the audio service only when the
 * activity's playlist is the one playing, and it updates the current-time label for every user
 * drag while a service is set.
 */
package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106385SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio106385 activity;

    Audio106385SeekBarListener(Audio106385 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count. setProgress from ProgressRunnable arrives with fromUser false, so it
        // never triggers a seek. The time label updates even when seeking is skipped for another
        // playlist.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
