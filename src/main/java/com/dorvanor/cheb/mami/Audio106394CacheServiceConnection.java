/*
 * Binds the activity to the audio cache service. On connect it stores the service, raises
 * cacheServiceBound and selects this screen's cache file. On disconnect it lowers the flag and
 * cancels any cache sync. The cache refresh task reads the cacheService field set here.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio106394CacheServiceConnection implements ServiceConnection {
	final Audio106394 activity;
	
	Audio106394CacheServiceConnection(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder service) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;
		// The cache file is selected right after binding, before any other use of the service.
		activity.cacheService.selectCacheFile("Audio106394_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag drops; the cacheService reference itself stays in place.
		activity.cacheServiceBound = false;
		// A running cache sync is cancelled, since it reads cacheService.
		activity.cancelCacheSync();
	}
};
