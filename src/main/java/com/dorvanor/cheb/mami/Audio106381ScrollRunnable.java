/*
 * Scrolls a given ScrollView to the activity's saved offset for the track info dialog. The view is
 * fixed at construction, while the offset is read only when the runnable runs.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class Audio106381ScrollRunnable implements Runnable {
    final Audio106381 audio;
    final ScrollView scrollView;

    Audio106381ScrollRunnable(Audio106381 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // trackInfoScrollY is read at run time, so the latest saved offset applies. x is always 0.
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
