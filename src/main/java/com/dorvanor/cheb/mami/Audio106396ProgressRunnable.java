/*
 * Runs on the seek bar's message queue and copies the service's position into Audio106396's seek
 * bar and current-time label. It reposts itself through the activity's seekUpdater field only
 * while the service reports playing, so the update loop stops on the first run after playback ends
 * or pauses.
 */
package com.dorvanor.cheb.mami;

/**
 * Refreshes the seek bar and time label. It reposts seekUpdater after one second, and only while
 * playing.
 */
final class Audio106396ProgressRunnable implements Runnable
{
    final Audio106396 activity;

    Audio106396ProgressRunnable(Audio106396 activity)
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
                    activity.setCurrentTime(TimeFormatter.format(pos));
                } else
                {
                    // The -1 still reaches setProgress unchanged.
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime("0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
            }
    }
}
