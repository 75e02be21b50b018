/*
 * Tracks the bind state of AudioCacheService for Audio106381. On connect it stores the service,
 * sets connected and selects the same fixed cache file each time. On disconnect it clears
 * connected and resets the screen's cache state.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio106381 audio;

    CacheServiceConnection(Audio106381 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.audio.connected = false;
        this.audio.clearCacheState();
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.connected = true;
        this.audio.cacheService.selectCacheFile("Audio106381_cache.dat");
    }
}
