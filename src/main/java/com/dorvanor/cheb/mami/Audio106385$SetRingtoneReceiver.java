/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts. It compares their actions but
 * changes neither the activity nor any other state.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of the ringtone service; they need no handling here.
 */
public class Audio106385$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio106385 activity;

    public Audio106385$SetRingtoneReceiver(Audio106385 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // The result of the ERROR comparison is discarded, so both actions end the same way.
        if (!"com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	"com.dorvanor.cheb.mami.SetRingtoneService.ERROR".equals(action);
        }
    }
}
