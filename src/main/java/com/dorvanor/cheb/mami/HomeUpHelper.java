/*
 * Decides whether the home button should act as Up, computing the answer on the first call and
 * reusing it afterwards.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;

public final class HomeUpHelper {
    private boolean homeUpEnabled;
    private boolean homeUpResolved;

    // The result is computed on the first call and reused afterwards
    public final boolean shouldUseHomeAsUp(Activity activity, String s) {
        boolean flag = false;
        if (!homeUpResolved) {
            // Any s other than "none", null included, enables it; with "none" the answer depends
            // on whether the activity has a parent activity.
            if (!"none".equals(s))
                flag = true;
            else if (ActivityUtils.getParentActivity(activity) != null)
                flag = true;
            homeUpEnabled = flag;
            homeUpResolved = true;
        }
        // Later calls return the first answer even when passed a different activity or s.
        return homeUpEnabled;
    }
}
