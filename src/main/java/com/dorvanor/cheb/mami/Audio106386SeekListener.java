package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106386SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio106386 activity;

    Audio106386SeekListener(Audio106386 audio106386activity) {
        activity = audio106386activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Only user drags count. setProgress from TimeUpdateRunnable arrives with flag false, so
        // it never triggers a seek. The time label updates even when seeking is skipped for
        // another playlist.
        if (flag && activity.audioService != null) {
            if (activity.isPlayingPlaylist())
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
