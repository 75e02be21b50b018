/*
 * Binds Audio106398 to the audio cache service. Connecting stores the service taken from the
 * binder, marks it bound and selects this screen's own cache file. Disconnecting clears both the
 * flag and the reference.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Casts assume the binder is a ServiceBinder; another binder type throws ClassCastException here.
 */
final class Audio106398CacheConnection implements ServiceConnection {
    final Audio106398 activity;

    Audio106398CacheConnection(Audio106398 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name,
            IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                .getService();
        activity.cacheBound = true;
        // Must follow the assignment above, since it calls through the field just set.
        activity.audioCacheService
                .selectCacheFile("Audio106398_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // With the field null, Audio106398CacheRefreshTask skips all cache work and returns false,
        // so no cache call reaches a service that is gone.
        activity.audioCacheService = null;
    }
}
