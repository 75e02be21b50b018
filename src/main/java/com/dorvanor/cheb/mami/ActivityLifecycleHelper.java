/*
 * Forwards each screen's lifecycle callbacks to one static FallbackManager call apiece, so all
 * screens share a single place for the ad-network handling. All state here is static and shared by
 * every screen. The activity argument reaches FallbackManager only for create, pause and destroy;
 * the start, resume and stop hooks ignore it.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.widget.LinearLayout;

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
        // runOnUiThread runs the launcher at once when called on the UI thread and otherwise posts
        // it there. The reference stays in pendingLaunch until reset or the next execute replaces
        // it.
        activity.runOnUiThread(pendingLaunch);
    }

    /**
     * contentLayout is the screen's content column, where an ad network would place its view.
     */
    static void onCreate(Activity activity, LinearLayout contentLayout)
    {
        // contentLayout is not passed on; only the activity reaches FallbackManager.
        FallbackManager.dispatchCreate(activity);
    }

    static void onStart(Activity activity)
    {
        FallbackManager.verifyNetworksOnStart();
    }

    static void onResume(Activity activity)
    {
        FallbackManager.verifyNetworks();
    }

    static void onPause(Activity activity)
    {
        FallbackManager.dispatchPause(activity);
    }

    static void onStop(Activity activity)
    {
        FallbackManager.releaseNetworks();
    }

    static void onDestroy(Activity activity)
    {
        FallbackManager.dispatchDestroy(activity);
    }

    /**
     * Called when an expandable playlist's screen restarts; the networks need nothing then.
     */
    static void onRestart()
    {
    }

    /**
     * Runs before super.onBackPressed, which may finish the activity; the networks need nothing
     * then.
     */
    static void onBackPressed(Activity activity)
    {
    }
}
