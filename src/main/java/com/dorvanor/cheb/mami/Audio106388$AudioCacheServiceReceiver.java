/*
 * Broadcast receiver whose activity field is set after construction; each audio cache broadcast
 * reruns Audio106388.onPlaybackBound, which cancels any running cache-sync task and starts a new
 * one.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* Receives broadcasts from the audio cache service.
*/
public class Audio106388$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio106388 activity;
	
	/**
	 * Every broadcast starts the cache task again, which brings the list's cache states in line.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio106388.onPlaybackBound(activity);
	}
}
