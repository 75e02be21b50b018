/*
 * Runs on the seek bar's message queue and copies the service's playback position into
 * Audio106395's seek bar and time label. It reads activity.audioService and activity.seekBar and
 * schedules itself again through the field progressUpdater, so the loop ends on the first run
 * after playback stops.
 */
package com.dorvanor.cheb.mami;

/**
 * Refreshes the seek bar and time label. It reposts progressUpdater after one second, and only
 * while playing.
 */
final class Audio106395ProgressRunnable implements Runnable
{
    final Audio106395 activity;

    Audio106395ProgressRunnable(Audio106395 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Without a service or a seek bar, nothing is shown and nothing is rescheduled, which also
        // ends the loop.
        if(activity.audioService != null)
            if(activity.seekBar != null)
            {
                int pos = activity.audioService.getCurrentPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if(pos != -1)
                {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime(Audio106395.formatTime(pos));
                } else
                {
                    // The -1 is still passed to setProgress unchanged.
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime("0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
    }
}
