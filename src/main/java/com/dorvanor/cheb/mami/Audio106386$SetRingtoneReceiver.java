/*
 * Receives the ringtone service's result broadcasts for the activity, which registers it in
 * onStart and unregisters it in onStop; neither the success action nor any other action changes
 * the activity.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106386$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio106386 activity;

	public Audio106386$SetRingtoneReceiver(Audio106386 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String setRingtoneBroadcastAction = intent.getAction();
		
		if ("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET".equals(setRingtoneBroadcastAction)) {
		} else {
		}
	}
}
