package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {
    final Audio106385 activity;

    AudioCacheConnection(Audio106385 audio106385activity) {
        activity = audio106385activity;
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
        activity.audioCacheService.selectCacheFile("Audio106385_cache.dat");
    }
}
