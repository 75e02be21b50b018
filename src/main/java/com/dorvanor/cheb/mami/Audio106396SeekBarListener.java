/*
 * Listens to Audio106396's seek bar. User drags become seekTo calls on the bound service, and the
 * time label follows the thumb through TimeFormatter.
 */
package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106396SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio106396 activity;

    Audio106396SeekBarListener(Audio106396 activity)
    {
        this.activity = activity;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags act here.
        if(fromUser && activity.audioService != null)
        {
            // Seeking happens only while playing, but the time label follows the drag either way.
            if(activity.isPlaying())
                activity.audioService.seekTo(progress);
            // The label is set from the raw progress, so a drag shows a time even when no seek is
            // sent.
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    /**
     * Touch start and stop need no handling; all the work happens on each progress change.
     */
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
