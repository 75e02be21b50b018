/*
 * Reacts to the playlist manager's broadcasts for the screen it holds. A loaded or expanded
 * playlist is read from the manager's static current playlist. It replaces the screen's own and
 * takes the stored repeat mode and play order. It is then shown in the list and passed on to the
 * audio service. A failed load starts an expansion, and an expansion error hides the refresh
 * spinner.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106395$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio106395 activity;

	public Audio106395$PlaylistManagerReceiver(final Audio106395 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the screen's playlist is replaced. It is true when the service
			// holds no playlist, or one that matches the old playlist. In that case the service is
			// handed the new one below.
			final boolean wasPlayingCurrentPlaylist = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSameAs(activity.playlist)));
			// The modes come from preferences, not from the incoming playlist, so a reload keeps
			// the stored shuffle and repeat choice.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();
			final Playlist newPlaylist = Audio106395_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				// Before the hand-over, so the autoplay check sees what the service held.
				Audio106395.refreshList(activity, activity.getListView());
				Audio106395.syncServicePlaylist(activity, activity.playlist);
				Audio106395.updateIndicators(activity);
				// Only the loaded path saves here. The expand request already carries
				// SAVE_AFTER_EXPANDING, so the manager saves that result itself.
				activity.savePlaylist();
				if (wasPlayingCurrentPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Audio106395.shouldRefreshSeekBar();
				activity.updateSeekBar();
				Audio106395.isPositionTrackingEnabled();
				// When the service is paused on this playlist, the time text is set blinking, just
				// as the Paused state broadcast does.
				if ((activity.audioService != null) && (activity.isPlayingCurrentPlaylist()) && (activity.audioService.getState() == PlaybackState.Paused)) {
					Audio106395.startBlinking(activity);
				}
				Audio106395.refreshPlayerState(activity);
			}
		}
		else if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		}
		else if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same check as for a load, made before the playlist is swapped.
			final boolean wasPlayingCurrentPlaylist = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSameAs(activity.playlist)));
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();
			final Playlist newPlaylist = Audio106395_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				// Before the hand-over, so the autoplay check sees what the service held.
				Audio106395.refreshList(activity, activity.getListView());
				Audio106395.syncServicePlaylist(activity, activity.playlist);
				Audio106395.updateIndicators(activity);
				if (wasPlayingCurrentPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Audio106395.refreshPlayerState(activity);
			}
			// The spinner is hidden even when the manager has no current playlist to read.
			activity.hideRefreshProgress();
		}
		else if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusName = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws for a name that is no PlaylistStatus constant. Only
				// ERROR_EXPANDING gets handling here, which hides the spinner that expandPlaylist
				// showed.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
