/*
 * Binds an Audio106383 player to the audio cache service. On connect it stores the service from
 * the binder, sets cacheBound and selects the player's cache file. On disconnect it clears the
 * flag and the player's cache state.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Cache service connection.
 * 
 */
final class Audio106383CacheServiceConnection implements ServiceConnection {

	final Audio106383 player;

	Audio106383CacheServiceConnection(Audio106383 player) {
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName component,
			IBinder service) {
		// get service
		ServiceBinder bin = (ServiceBinder) service;
		// The cast requires a ServiceBinder, which only holds when the service runs in this
		// process; any other binder type throws ClassCastException here.
		player.cacheService = (AudioCacheService) bin.getService();
		player.cacheBound = true;

		// select cache file
		// This file name is tied to this player class; the Audio106384 connection selects a
		// different one.
		player.cacheService.selectCacheFile("Audio106383_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName component) {
		// Losing the cache service also cancels the cache task.
		player.cacheBound = false;

		player.clearCacheState();
	}
}
