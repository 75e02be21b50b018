/*
 * Runnable that restores the track-info ScrollView to the activity's trackInfoScrollY; the field
 * is read when the runnable runs, not when it is built, so a value changed in between is the one
 * applied.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class Audio106386ScrollToBottomRunnable implements Runnable {
    final Audio106386 activity;
    final ScrollView scrollView;

    Audio106386ScrollToBottomRunnable(Audio106386 activity,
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
