/*
 * Receives the SetRingtoneService outcome broadcasts that one Audio106394 screen registers for in
 * onStart and unregisters in onStop.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService results. Neither the success action nor the error action changes
 * anything on the screen.
 */
public class Audio106394$SetRingtoneReceiver extends BroadcastReceiver {
	
	/**
	 * Set by the constructor and not read by onReceive.
	 */
	final Audio106394 activity;

	public Audio106394$SetRingtoneReceiver(final Audio106394 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (!"com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.dorvanor.cheb.mami.SetRingtoneService.ERROR".equals(action);
		}
	}

}
