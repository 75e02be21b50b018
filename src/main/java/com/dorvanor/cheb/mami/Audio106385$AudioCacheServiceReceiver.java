package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service; they need no handling here.
 */
public class Audio106385$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio106385 activity;

	/**
	 * Every broadcast is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
