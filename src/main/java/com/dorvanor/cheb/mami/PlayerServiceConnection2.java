package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
	final Audio106394 activity;
	
	PlayerServiceConnection2(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.audioServiceBound = true;
		activity.refreshControls();
		Audio106394.isVerbose();
		if (activity.audioService.getState() == PlaybackState.Paused) {
			activity.showPaused();
		}

		if (activity.currentPlaylist != null && activity.audioService != null) {
			Playlist serviceList = activity.audioService.getPlaylist();
			// A missing or empty service playlist is given this screen's playlist before playback
			// is set up.
			if (serviceList == null || serviceList.size() == 0) {
				activity.audioService.setPlaylist(activity.currentPlaylist);
				activity.audioService.refresh();
				activity.audioService
						.setAutoPlayOnStart(Audio106394.isDebugMode());
			} else {
				// A matching service list replaces ours, so the screen, the adapter and the
				// service all use one object.
				if (activity.currentPlaylist.shouldReplaceWith(serviceList)) {
					activity.currentPlaylist = serviceList;
					activity.audioService.refresh();
					activity.audioService
							.setAutoPlayOnStart(Audio106394.isDebugMode());

					Audio106394.isDebugMode();
					final PlaylistAdapter adapter = (PlaylistAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
			}

			Audio106394.isDebugMode();
			// Autoplay is cleared right after it starts, so it runs once per request.
			if (activity.autoPlay) {
				activity.startAutoPlay();
				activity.clearAutoPlay();
			}
		}
		// Cache sync runs whether or not a playlist is set.
		activity.syncCache();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.audioServiceBound = false;
	}
};
