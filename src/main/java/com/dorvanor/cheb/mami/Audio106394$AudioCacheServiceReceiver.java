/*
 * Forwards every broadcast it receives, whatever its action or extras, to
 * Audio106394.refreshPlayerState with the held activity.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every cache broadcast starts the cache task again, which brings the list's cache states in line.
 */
public class Audio106394$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio106394 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Audio106394.refreshPlayerState(activity);
	}
	
}
