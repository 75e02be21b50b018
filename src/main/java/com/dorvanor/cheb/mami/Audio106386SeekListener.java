/*
 * Seek bar listener for Audio106386: a user drag seeks the bound audio service only while
 * isPlayingPlaylist holds, and it updates the current-time label from the dragged position in
 * either case.
 */
package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106386SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio106386 activity;

    Audio106386SeekListener(Audio106386 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count. setProgress from TimeUpdateRunnable arrives with fromUser false, so
        // it never triggers a seek. The time label updates even when seeking is skipped for
        // another playlist.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    /**
     * Touch start and stop need no handling, because every progress step of a drag already seeks
     * and relabels in onProgressChanged.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
