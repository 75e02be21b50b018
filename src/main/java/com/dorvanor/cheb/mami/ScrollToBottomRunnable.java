/*
 * Restores Audio106396's saved vertical offset on the track-info ScrollView when run.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable
{
    final Audio106396 audio;
    final ScrollView scrollView;

    ScrollToBottomRunnable(Audio106396 audio, ScrollView scrollView)
    {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        // trackInfoScrollY is read at run time, so the latest saved offset applies. x is always 0.
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
