package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {
    final Audio106385 activity;
    final ScrollView scrollView;

    ScrollToEndRunnable(Audio106385 audio106385activity,
            ScrollView scrollview) {
        activity = audio106385activity;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        // Scrolls vertically to the saved trackInfoScrollY; the horizontal offset is always reset
        // to 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
