/*
 * Runs a tick on the main thread at a fixed interval. startBlinking schedules the first run 500 ms
 * out, each run calls the tick and posts itself again, and stopBlinking removes the pending run.
 */
package com.dorvanor.cheb.mami;

import android.os.Handler;
import android.os.Looper;

/**
 * Makes the time view blink while playback is paused: the tick flips the view once and never
 * reposts itself, so the ticker runs it every half second until stopBlinking. The caller makes
 * the view visible again after stopping.
 */
final class PositionTicker implements Runnable {
    /**
     * With a flip every 500 ms, one visible-plus-invisible cycle takes one second.
     */
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    PositionTicker(Runnable tick) {
        this.tick = tick;
    }

    void startBlinking() {
        // Removing first means a second startBlinking restarts the timer instead of adding a
        // second chain that would double the rate.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL);
    }

    void stopBlinking() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL);
    }
}
