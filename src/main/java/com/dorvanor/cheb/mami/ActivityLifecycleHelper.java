package com.dorvanor.cheb.mami;

import android.app.Activity;

/**
 * Lifecycle hooks shared by the screens, and the runner of ActivityLauncher's launches.
 */
final class ActivityLifecycleHelper
{
    /**
     * The launch that execute is running; reset drops it before the next one.
     */
    private static Runnable pendingLaunch;

    static void reset()
    {
        pendingLaunch = null;
    }

    static void execute(Activity activity, Runnable launcher)
    {
        pendingLaunch = launcher;
        activity.runOnUiThread(pendingLaunch);
    }
}
