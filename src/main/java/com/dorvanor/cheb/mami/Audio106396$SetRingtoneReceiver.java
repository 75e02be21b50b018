/*
 * Registered by Audio106396 in onStart for the ringtone service's RINGTONE_SET and ERROR
 * broadcasts; onReceive reads the action and compares it with those names without changing the
 * activity.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106396$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio106396 activity;
    
    public Audio106396$SetRingtoneReceiver(Audio106396 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dorvanor.cheb.mami.SetRingtoneService.ERROR".equals(action);
        }
    }

}
