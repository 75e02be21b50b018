/*
 * Toggles Audio106396's current-time view between visible and invisible on each run, with
 * activity.inProgress holding the phase; the blinking continues only while something reposts it.
 */
package com.dorvanor.cheb.mami;

import android.view.View;

/**
 * Flips the time view's visibility on each run. It never reposts itself.
 */
final class Audio106396BlinkRunnable implements Runnable
{
    final Audio106396 activity;

    Audio106396BlinkRunnable(Audio106396 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // With no view nothing happens, and the flag does not flip.
        if(activity.currentTimeView != null)
        {
            // Example: inProgress true shows the view and flips the flag to false, so the next run
            // hides it.
            if(activity.inProgress)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.inProgress = !activity.inProgress;
        }
    }
}
