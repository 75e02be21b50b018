package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106388SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio106388 activity;

    Audio106388SeekListener(Audio106388 audio106388activity) {
        activity = audio106388activity;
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
