package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class Audio106398ScrollTask implements Runnable {
    final Audio106398 activity;
    final ScrollView scrollView;

    Audio106398ScrollTask(Audio106398 audio106398activity,
            ScrollView scrollview) {
        activity = audio106398activity;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        // Scrolls vertically to the saved trackInfoScrollY; the horizontal offset is always reset
        // to 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
