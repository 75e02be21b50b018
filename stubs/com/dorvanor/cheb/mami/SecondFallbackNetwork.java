package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the second ad network's wrapper (FallbackManager's second slot); that ad service's
 * library is not available. Like NoopFallbackA it never shows anything, is never ready, reports
 * failure for every call, and has view id 0.
 */
public class SecondFallbackNetwork extends FallbackNetwork {
    @Override
    protected final boolean showInView(Activity activity, View view) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final int getViewId() {
        return 0;
    }

    @Override
    public final boolean showInGroup(Activity activity, ViewGroup viewGroup, NetworkListener listener) {
        return false;
    }
}
