/*
 * Bundles an activity with an intent so that starting the intent can be handed around as a
 * Runnable.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one intent from an activity when ActivityLifecycleHelper runs it.
 */
final class IntentLauncher implements Runnable
{
    final Activity activity;
    final Intent intent;

    IntentLauncher(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    public final void run()
    {
        // Runs on whatever thread calls run; the intent is started from the stored activity.
        activity.startActivity(intent);
    }
}
