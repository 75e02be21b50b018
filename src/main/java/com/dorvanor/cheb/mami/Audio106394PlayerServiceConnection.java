/*
 * Connection to the playback service. On connect it stores the service, updates the seek bar, and
 * starts blinking if playback is paused. It then reconciles playlists: an empty service receives
 * this screen's list, and a matching service list replaces ours. After that it runs the first-load
 * autoplay check once, then a cache state refresh. Disconnect only lowers audioServiceBound.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio106394PlayerServiceConnection implements ServiceConnection {
	final Audio106394 activity;
	
	Audio106394PlayerServiceConnection(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.audioServiceBound = true;
		activity.updateSeekBar();
		// Only the Paused state starts blinking here; any other state leaves the blink as it was.
		if (activity.audioService.getState() == PlaybackState.Paused) {
			Audio106394.startBlinking(activity);
		}

		if (activity.currentPlaylist != null && activity.audioService != null) {
			Playlist serviceList = activity.audioService.getPlaylist();
			// Measured before the hand-over, for the autoplay check of the first load.
			boolean wasPlayingCurrentPlaylist = activity.isPlayingCurrentPlaylist();
			// A missing or empty service playlist is given this screen's playlist before playback
			// is set up.
			if (serviceList == null || serviceList.size() == 0) {
				activity.audioService.setPlaylist(activity.currentPlaylist);
				activity.audioService.refresh();
				activity.audioService
						.setAutoPlayOnStart(Audio106394.enabled);
			} else {
				// A matching service list replaces ours, so the screen, the adapter and the
				// service all use one object.
				if (activity.currentPlaylist.shouldReplaceWith(serviceList)) {
					activity.currentPlaylist = serviceList;
					activity.audioService.refresh();
					activity.audioService
							.setAutoPlayOnStart(Audio106394.enabled);
					final PlaylistAdapter adapter = (PlaylistAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
			}

			// Autoplay is considered only on the first load, with the same rule as
			// updateListAdapter, and is cleared right after, so it runs once.
			if (activity.autoPlay) {
				// Example: autoPlay true, isAutoPlayRequested false, isAutoPlayWhenIdle true, and
				// the player already on this playlist before connecting. Nothing plays, but the
				// initial-load flag is still cleared.
				if (activity.audioService.isAutoPlayRequested()
						|| (activity.audioService.isAutoPlayWhenIdle() && !wasPlayingCurrentPlaylist)) {
					Audio106394.playFirstTrack(activity);
				}
				Audio106394.clearInitialLoad(activity);
			}
		}
		// Cache sync runs whether or not a playlist is set.
		Audio106394.refreshPlayerState(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioService keeps its old reference, so code that null-checks audioService, such as the
		// progress updater, still sees the service.
		activity.audioServiceBound = false;
	}
};
