/*
 * Starts an animation on a view when run later. It holds the view weakly and skips the start when
 * the view has been collected, is GONE, or the animation is null.
 */
package com.dorvanor.cheb.mami;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;

    private final WeakReference viewRef;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = (View) this.viewRef.get();
        Animation localAnimation = this.animation;
        if ((view != null) && (localAnimation != null) && (view.getVisibility() != View.GONE)) {
            view.startAnimation(localAnimation);
        }
    }
}
