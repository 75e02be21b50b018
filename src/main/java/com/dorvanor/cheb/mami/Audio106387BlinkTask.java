/*
 * Runnable that blinks the activity's current-time view, using the activity's pendingRefresh flag
 * as the phase of the blink.
 */
package com.dorvanor.cheb.mami;

import android.view.View;

final class Audio106387BlinkTask implements Runnable {
    final Audio106387 activity;

    Audio106387BlinkTask(Audio106387 activity) {
        this.activity = activity;
    }

    // Toggles the visibility of the current time view on each run
    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.pendingRefresh)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            // Flipping after the set makes consecutive runs alternate between showing and hiding;
            // run never reposts itself, so the blinking lasts only as long as something keeps
            // scheduling it.
            activity.pendingRefresh = !activity.pendingRefresh;
        }
    }
}
