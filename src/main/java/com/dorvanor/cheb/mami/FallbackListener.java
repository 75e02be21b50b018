/*
 * Callback from a network that failed to show, with a reset hook for the fallback sequence.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.view.View;

/**
 * Told by a network that failed to show, so the next one can be tried.
 */
public interface FallbackListener {
    void onFallback(Activity activity, View view);

    void resetFallback();
}
