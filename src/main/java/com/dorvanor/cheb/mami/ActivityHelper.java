package com.dorvanor.cheb.mami;

import android.app.Activity;

/**
 * Called at the end of each screen's onCreate, after ActivityLifecycleHelper.onCreate.
 */
final class ActivityHelper {
    /**
     * The screens need nothing more here: the lifecycle helper has already reached the ad
     * fallback.
     */
    static void onCreate(Activity activity) {
    }
}
