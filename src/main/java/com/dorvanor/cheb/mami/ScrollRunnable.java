/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY with x fixed at 0. The value is
 * read when run, not when the runnable is built.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable
{
    final Audio106395 audio;
    final ScrollView scrollView;

    ScrollRunnable(Audio106395 audio, ScrollView scrollView)
    {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
