/*
 * Base for networks a manager can switch to when another fails. Subclasses supply readiness, a
 * target view id and the two ways to show, while the lifecycle hooks do nothing by default.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network FallbackManager can fall back to. The manager sets listener and usedAsFallback
 * before it asks the network to show itself, and forwards the activity's lifecycle to it.
 */
public abstract class FallbackNetwork {
    /**
     * Package-private so the manager can set it directly before showing; a network reports its
     * failure through it.
     */
    FallbackListener listener;

    boolean usedAsFallback;

    /**
     * Shows the network in the view found under its own view id; true if it showed.
     */
    protected abstract boolean showInView(Activity activity, View view);

    protected abstract boolean isReady();

    /**
     * The id of the view the network shows in.
     */
    protected abstract int getViewId();

    public abstract boolean showInGroup(Activity activity, ViewGroup viewGroup, NetworkListener listener);

    void onCreate(Activity activity) {
    }

    void onDestroy(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
