/*
 * Copies the player service's position into the seek bar and the current time text. It keeps
 * itself going by posting activity.timeUpdater every second, but only while the service is
 * playing.
 */
package com.dorvanor.cheb.mami;

final class TimeUpdateRunnable implements Runnable {
    final Audio106386 activity;

    TimeUpdateRunnable(Audio106386 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // If either the service or the seek bar is null, the run changes nothing and schedules
        // nothing.
        if (activity.audioService != null && activity.seekBar != null) {
            int i = activity.audioService.getCurrentPosition();
            // A position of -1 shows 0:00 rather than a formatted time.
            if (i != -1) {
                activity.seekBar.setProgress(i);
                activity.setCurrentTimeText(TimeFormatter.format(i));
            } else {
                // The seek bar still receives -1 as its progress.
                activity.seekBar.setProgress(i);
                activity.setCurrentTimeText("0:00");
            }
            // Schedules timeUpdater one second later only while playing, so nothing is
            // rescheduled from here once playback stops.
            if (activity.audioService.isPlaying())
                activity.seekBar.postDelayed(activity.timeUpdater, 1000L);
        }
    }
}
