/*
 * Refreshes the seek bar and current-time label from the playback service's position. While
 * playback is on, it then reposts activity.seekUpdater on the seek bar one second later.
 */
package com.dorvanor.cheb.mami;

final class Audio106398ProgressUpdater implements Runnable {
    final Audio106398 activity;

    Audio106398ProgressUpdater(Audio106398 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                // AudioService gives milliseconds here: 0 when stopped and -1 while preparing.
                int i = activity.audioService.getCurrentPosition();
                // A position of -1 shows 0:00 rather than a formatted time.
                if (i != -1) {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    // -1 is still passed to setProgress, which clamps it to the bar's minimum, so
                    // the thumb sits at the start.
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText("0:00");
                }
                // Schedules seekUpdater one second later only while playing, so nothing is
                // rescheduled from here once playback stops.
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
            }
        }
    }
}
