/*
 * Restarts the activity's cache state task on every cache broadcast; the activity field must be
 * set before registration.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106386$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio106386 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.startCacheStateTask();
	}
}
