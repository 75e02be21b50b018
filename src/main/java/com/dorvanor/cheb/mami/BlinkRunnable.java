/*
 * Each run flips the current time view between visible and invisible, so repeated posting makes it
 * blink; it does nothing while that view is null.
 */
package com.dorvanor.cheb.mami;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio106381 audio;

    BlinkRunnable(Audio106381 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Blink the current time view by toggling its visibility.
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkVisible) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's layout space, so neighbouring views do not shift
                // while it blinks.
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
