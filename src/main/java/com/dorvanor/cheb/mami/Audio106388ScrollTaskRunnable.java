/*
 * Runnable that scrolls the given ScrollView to the saved trackInfoScrollY, always at horizontal
 * offset 0, so a saved position can be restored by posting it.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class Audio106388ScrollTaskRunnable implements Runnable {
    final Audio106388 activity;
    final ScrollView scrollView;

    Audio106388ScrollTaskRunnable(Audio106388 activity,
            ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
