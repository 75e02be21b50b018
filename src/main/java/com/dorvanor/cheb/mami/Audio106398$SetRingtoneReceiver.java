/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for Audio106398, which
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the ringtone service.
 */
public class Audio106398$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Kept from the constructor; neither branch reads it.
	 */
	final Audio106398 activity;

	public Audio106398$SetRingtoneReceiver(Audio106398 listActivity) {
		super();
		this.activity = listActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both the ringtone-set and error broadcasts are received, but this receiver takes no
		// action for either one.
		if ("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
		} else if ("com.dorvanor.cheb.mami.SetRingtoneService.ERROR".equals(action)) {
			
		}
	}
}
