/*
 * Connects the player to the audio service and brings the two into agreement. On connect it stores
 * the service, refreshes the now-playing display and starts blinking if playback is paused. It
 * then settles which playlist both sides use, decides on a first-load autoplay and finally calls
 * updateUi. On disconnect only serviceBound drops.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Player service connection.
 * 
 */
final class Audio106384PlayerServiceConnection implements ServiceConnection {

	final Audio106384 player;

	Audio106384PlayerServiceConnection(Audio106384 player) {
		this.player = player;
	}

	/**
	 * Publishes the bound service on the player, then reconciles the player's playlist with the
	 * one the service already holds.
	 */
	@Override
	public final void onServiceConnected(ComponentName component,
			IBinder service) {
		// get service
		ServiceBinder bin = (ServiceBinder) service;
		// The binder must be a ServiceBinder whose service is an AudioService, otherwise the casts
		// throw.
		player.audioService = (AudioService) bin.getService();
		player.serviceBound = true;

		// update now playing
		player.updateNowPlaying();

		// check for paused state
		if (player.audioService.getState() == PlaybackState.Paused) {
			player.progressTicker.startBlinking();
		}

		// handle playlist
		if (player.playlist != null && player.audioService != null) {
			// get current playlist
			Playlist curPlaylist = player.audioService.getPlaylist();
			// Measured before the hand-over, for the autoplay check of the first load.
			boolean wasPlaying = player.isPlaying();
			// A non-empty service playlist is adopted only when it matches ours, and a
			// non-matching one is left as is. An empty or missing one is replaced by ours.
			if (curPlaylist != null && curPlaylist.size() != 0) {
				// update playlist
				if (player.playlist.shouldReplaceWith(curPlaylist)) {
					// set playlist
					player.playlist = curPlaylist;
					// refresh follows every playlist hand-over, whichever side supplied the list.
					player.audioService.refresh();

					// update adapter
					player.audioService.setAutoPlayOnStart(Audio106384.defaultFlag);
					// The adapter is pointed at the adopted playlist so the list view shows the
					// service's items.
					PlaylistAdapter adapt = (PlaylistAdapter) player
							.getListAdapter();
					if (adapt != null) {
						adapt.setPlaylist(curPlaylist);
					}
				}
			} else {
				// set current playlist
				player.audioService.setPlaylist(player.playlist);
				player.audioService.refresh();

				player.audioService.setAutoPlayOnStart(Audio106384.defaultFlag);
			}

			// autostart, only on the first load, with the same rule as refreshList
			if (player.autoStart) {
				if (player.audioService.isAutoPlayRequested()
						|| (player.audioService.isAutoPlayWhenIdle() && !wasPlaying)) {
					// Index 0 is the first track of the playlist.
					player.playTrack(0);
				}
				// autoStart is cleared whether or not playback started, so a later reconnection
				// never autoplays.
				player.autoStart = false;
			}
		}

		// cache states, even without a playlist
		player.updateUi();
	}

	@Override
	public final void onServiceDisconnected(ComponentName component) {
		// Only the flag drops; audioService keeps its reference.
		player.serviceBound = false;
	}
}
