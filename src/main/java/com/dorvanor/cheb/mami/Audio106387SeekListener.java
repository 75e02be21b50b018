/*
 * Seek bar listener for Audio106387: a user drag seeks the bound AudioService only while
 * isPlayingThisPlaylist is true, and always updates the current-time label from the dragged
 * position.
 */
package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106387SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio106387 activity;

    Audio106387SeekListener(Audio106387 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only user drags act; programmatic setProgress calls arrive with fromUser false and are
        // ignored.
        if (fromUser && activity.audioService != null) {
            // The time label updates even when seeking is skipped for another playlist.
            if (activity.isPlayingThisPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    /**
     * Touch start and stop are ignored; seeking happens on each progress step of the drag instead.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
