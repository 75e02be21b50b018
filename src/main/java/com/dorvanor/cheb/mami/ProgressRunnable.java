/*
 * Shows the playback position on Audio106385's seek bar and current-time label, and while playback
 * runs it posts progressUpdater again after a second. Nothing happens until both audioService and
 * seekBar exist.
 */
package com.dorvanor.cheb.mami;

final class ProgressRunnable implements Runnable {
    final Audio106385 activity;

    ProgressRunnable(Audio106385 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null && activity.seekBar != null) {
            // The same value drives both the seek bar and the label, so the two always agree.
            int i = activity.audioService.getCurrentPosition();
            // A position of -1 shows 0:00 rather than a formatted time.
            if (i != -1) {
                activity.seekBar.setProgress(i);
                activity.setTimeCurrent(TimeFormatter.format(i));
            } else {
                activity.seekBar.setProgress(i);
                activity.setTimeCurrent("0:00");
            }
            // Schedules progressUpdater one second later only while playing, so nothing is
            // rescheduled from here once playback stops.
            if (activity.audioService.isPlaying())
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        }
    }
}
