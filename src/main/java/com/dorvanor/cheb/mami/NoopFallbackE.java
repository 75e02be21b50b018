/*
 * FallbackNetwork stub whose showInView, isReady and showInGroup return false and whose getViewId
 * returns 0, so it neither reports ready nor shows content.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoopFallbackE extends FallbackNetwork {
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
