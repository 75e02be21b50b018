/*
 * Receiver registered in onStart for the results of SetRingtoneService, which setAsRingtone
 * starts. The activity passed to the constructor is kept in a final field, and onReceive reads the
 * action and compares it with both result names.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells apart the two actions the activity registers this receiver for in onStart; neither branch
 * acts on the intent.
 */
public class Audio106383$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio106383 activity;

    public Audio106383$SetRingtoneReceiver(Audio106383 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.dorvanor.cheb.mami.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
