/*
 * Forwards every cache-service broadcast it receives to Audio106396.refreshPlayerState, using the
 * activity reference that onStart assigns before registering it.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106396$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio106396 activity;

    @Override
    public void onReceive(Context context, Intent intent) {

        Audio106396.refreshPlayerState(activity);
    }
        
}
