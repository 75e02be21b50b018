/*
 * Applies the playlist manager's results to one Audio106394 screen. The screen creates and
 * registers this receiver in onStart and unregisters it in onStop. The loaded and expanded
 * branches follow the same order: note whether the service held the old playlist, copy the stored
 * repeat mode and play order onto the new playlist, redraw the list, hand the playlist to the
 * service, then update the indicators. A failed load starts an expansion instead. Among the error
 * statuses, only a failed expansion changes anything, by clearing the refresh progress.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the manager's results. A loaded or expanded playlist replaces the activity's playlist
 * and is synced to the service.
 */
public class Audio106394$PlaylistManagerReceiver extends BroadcastReceiver {
	
	/**
	 * The screen whose playlist, service and progress state every branch reads and writes
	 * directly.
	 */
	final Audio106394 activity;

	/**
	 * Built by the screen's onStart each time it registers a receiver, so each registration has
	 * its own instance.
	 */
	public Audio106394$PlaylistManagerReceiver(final Audio106394 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the swap, because afterwards activity.playlist is the new object. It
			// is also true when the service has no playlist yet.
			final boolean wasPlayingCurrentPlaylist = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSameAs(activity.currentPlaylist)));
			// Both modes are read from the shared preferences through the activity. This happens
			// before the manager's playlist is fetched, so whatever the loaded file holds is
			// overwritten.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();
			// The manager passes the playlist through a static getter. A null result skips the
			// whole branch and leaves the old playlist on screen.
			final Playlist newPlaylist = Audio106394_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.currentPlaylist = newPlaylist;
				// The stored modes are applied so the loaded file cannot override the user's
				// choice.
				activity.currentPlaylist.setRepeatMode(repeatMode);
				activity.currentPlaylist.setPlayOrder(playOrder);
				// Before the hand-over, so the autoplay check sees what the service held.
				Audio106394.refreshList(activity, activity.getListView());
				Audio106394.syncServicePlaylist(activity, activity.currentPlaylist);
				Audio106394.updateIndicators(activity);
				// After a load the playlist is saved again through the manager.
				activity.savePlaylist();
				// The service is handed the new playlist a second time only when it had no
				// playlist or held the one just replaced.
				if (wasPlayingCurrentPlaylist) {
					activity.audioService.setPlaylist(activity.currentPlaylist);
					activity.audioService.refresh();
				}
				Audio106394.shouldRefreshSeekBar();
				activity.updateSeekBar();
				Audio106394.isPositionTrackingEnabled();
				// Blinking marks a paused track of this playlist. isPlayingCurrentPlaylist already
				// requires a bound service.
				if ((activity.audioService != null) && (activity.isPlayingCurrentPlaylist()) && (activity.audioService.getState() == PlaybackState.Paused)) {
					Audio106394.startBlinking(activity);
				}
				// Restarts the cache state task so it runs against the playlist now on screen.
				Audio106394.refreshPlayerState(activity);
			}
		}
		else if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved file, so the playlist is rebuilt from resources.
			activity.expandPlaylist();
		}
		else if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Taken before currentPlaylist is replaced, as in the loaded branch.
			final boolean wasPlayingCurrentPlaylist = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSameAs(activity.currentPlaylist)));
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();
			final Playlist newPlaylist = Audio106394_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.currentPlaylist = newPlaylist;
				activity.currentPlaylist.setRepeatMode(repeatMode);
				activity.currentPlaylist.setPlayOrder(playOrder);
				// Before the hand-over, so the autoplay check sees what the service held.
				Audio106394.refreshList(activity, activity.getListView());
				Audio106394.syncServicePlaylist(activity, activity.currentPlaylist);
				Audio106394.updateIndicators(activity);
				// Unlike a load, no savePlaylist call follows here. expandPlaylist already asks
				// the manager to save after expanding.
				if (wasPlayingCurrentPlaylist) {
					activity.audioService.setPlaylist(activity.currentPlaylist);
					activity.audioService.refresh();
				}
				Audio106394.refreshPlayerState(activity);
			}
			// Progress is hidden even when the manager returned no playlist.
			activity.hideRefreshProgress();
		}
		else if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.ERROR".equals(action)) {
			// The status arrives as an enum name string. A missing extra is ignored.
			final String statusName = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws if the status names no PlaylistStatus.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				// Only ERROR_EXPANDING needs handling, because expansion is the manager job that
				// shows the refresh progress.
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}

}
