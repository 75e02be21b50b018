/*
 * Binds Audio106396 to AudioCacheService. On connect it stores the service, sets cacheBound and
 * selects this activity's cache file; on disconnect it clears the bound flag and drops
 * playlistLoader.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio106396CacheServiceConnection implements ServiceConnection
{
    final Audio106396 activity;

    Audio106396CacheServiceConnection(Audio106396 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder; any other type throws ClassCastException.
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        activity.cacheService = (AudioCacheService)serviceBinder.getService();
        activity.cacheBound = true;
        // Each activity class passes its own cache file name to the service.
        activity.cacheService.selectCacheFile("Audio106396_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // The flag is cleared before the activity is notified, so the handler sees cacheBound
        // false.
        activity.cacheBound = false;
        // cacheService itself keeps its value; only playlistLoader is dropped.
        activity.playlistLoader = null;
    }
}
