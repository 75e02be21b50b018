/*
 * Has only the default constructor, so the activity field starts null and is set from outside, if
 * at all.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds a back reference to the activity; every broadcast received is ignored.
 */
public class Audio106382$AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio106382 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
