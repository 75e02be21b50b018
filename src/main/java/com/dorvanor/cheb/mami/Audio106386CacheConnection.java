/*
 * Links the activity to the cache service. On connect it stores the service, sets
 * cacheServiceBound and selects this activity's own cache file. On disconnect it clears the flag
 * and stops the cache state task.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio106386CacheConnection implements ServiceConnection {
    final Audio106386 activity;

    Audio106386CacheConnection(Audio106386 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Cache state is cleared as soon as the service drops.
        activity.cacheServiceBound = false;
        activity.stopCacheStateTask();
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw
        // ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        // The cache file is selected right after connecting, with a fixed name.
        activity.audioCacheService.selectCacheFile("Audio106386_cache.dat");
    }
}
