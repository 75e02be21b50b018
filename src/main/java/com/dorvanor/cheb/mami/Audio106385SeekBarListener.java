package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106385SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio106385 activity;

    Audio106385SeekBarListener(Audio106385 audio106385activity) {
        activity = audio106385activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Only user drags count. setProgress from ProgressRunnable arrives with flag false, so it
        // never triggers a seek. The time label updates even when seeking is skipped for another
        // playlist.
        if (flag && activity.audioService != null) {
            if (activity.isPlayingPlaylist())
                activity.audioService.seekTo(i);
            activity.setTimeCurrent(TimeFormatter.format(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
