/*
 * Makes the activity's current time view blink. Each run applies blinkVisible to the view and then
 * flips the flag, so posting the runnable at a fixed interval alternates the view between shown
 * and hidden.
 */
package com.dorvanor.cheb.mami;

import android.view.View;

final class TickListener implements Runnable {
    final Audio106386 activity;

    TickListener(Audio106386 activity) {
        this.activity = activity;
    }

    // Toggles the visibility of the current time view on each run
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            // Flipping after applying makes successive runs alternate visible and invisible; while
            // the view is null the flag stays unchanged.
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
