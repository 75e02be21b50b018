/*
 * Blink runnable for the Audio106395 screen. It uses the activity's resumeOnStart flag as its
 * blink phase, flipping that flag each run together with the time view.
 */
package com.dorvanor.cheb.mami;

import android.view.View;

/**
 * Flips the time view's visibility on each run. It never reposts itself.
 */
final class Audio106395BlinkRunnable implements Runnable
{
    final Audio106395 activity;

    Audio106395BlinkRunnable(Audio106395 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // With no view nothing happens, and the flag does not flip.
        if(activity.timeCurrentView != null)
        {
            // Example: with resumeOnStart true the view becomes visible and the flag turns false.
            // The next run hides the view and sets the flag true again.
            if(activity.resumeOnStart)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            activity.resumeOnStart = !activity.resumeOnStart;
        }
    }
}
