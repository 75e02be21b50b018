package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio106386CacheConnection implements ServiceConnection {
    final Audio106386 activity;

    Audio106386CacheConnection(Audio106386 audio106386activity) {
        activity = audio106386activity;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // Cache state is cleared as soon as the service drops.
        activity.cacheServiceBound = false;
        activity.stopCacheStateTask();
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.cacheServiceBound = true;
        // The cache file is selected right after connecting, with a fixed name.
        activity.audioCacheService.selectCacheFile("Audio106386_cache.dat");
    }
}
