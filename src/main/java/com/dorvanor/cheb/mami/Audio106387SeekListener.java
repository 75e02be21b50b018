package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106387SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio106387 activity;

    Audio106387SeekListener(Audio106387 audio106387activity) {
        activity = audio106387activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i,
            boolean flag) {
        // Only user drags act; programmatic setProgress calls arrive with flag false and are
        // ignored.
        if (flag && activity.audioService != null) {
            // The time label updates even when seeking is skipped for another playlist.
            if (activity.isPlayingThisPlaylist())
                activity.audioService.seekTo(i);
            activity.setCurrentTimeText(TimeFormatter.format(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
