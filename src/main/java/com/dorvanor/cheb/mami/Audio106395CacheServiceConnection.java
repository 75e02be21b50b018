/*
 * Links the Audio106395 screen to the audio cache service. Connect stores the service, marks it
 * bound and points it at this screen's cache file. Disconnect lowers the flag and has the activity
 * clear its playlist task.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio106395CacheServiceConnection implements ServiceConnection
{
    final Audio106395 activity;

    Audio106395CacheServiceConnection(Audio106395 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        // The binder is assumed to be a ServiceBinder wrapping an AudioCacheService; any other
        // binder throws ClassCastException here.
        activity.audioCacheService = (AudioCacheService)serviceBinder.getService();
        activity.cacheServiceBound = true;
        // Each activity class passes its own cache file name to the service.
        activity.audioCacheService.selectCacheFile("Audio106395_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // The flag is cleared before the activity is notified, so the handler sees
        // cacheServiceBound false.
        activity.cacheServiceBound = false;
        Audio106395.clearPlaylistTask(activity);
    }
}
