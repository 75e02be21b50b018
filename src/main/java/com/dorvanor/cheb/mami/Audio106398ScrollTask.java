/*
 * Restores the saved trackInfoScrollY on one ScrollView. The field is read when the task runs, not
 * when it is built, so the latest saved value is used.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class Audio106398ScrollTask implements Runnable {
    final Audio106398 activity;
    final ScrollView scrollView;

    Audio106398ScrollTask(Audio106398 activity,
            ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Scrolls vertically to the saved trackInfoScrollY; the horizontal offset is always reset
        // to 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
