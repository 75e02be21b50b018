/*
 * Reacts to playlist manager broadcasts. A loaded or expanded playlist replaces the activity's
 * playlist but keeps the user's saved repeat and order settings, then it is bound to the list and
 * handed to the audio service. A failed load starts an expansion instead. Both success paths run
 * the same sequence. A loaded playlist is also saved again and gets its seek bar and ticker
 * refreshed. An expansion ends the refresh spinner whether or not a playlist came back.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106386$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio106386 activity;

	public Audio106386$PlaylistManagerReceiver(Audio106386 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String statusBroadcastAction = intent.getAction();
		
		if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(statusBroadcastAction)) {
			// Worked out before the playlist is replaced. It is true when the service has no
			// playlist, or holds one matching the old local playlist; only then is the service
			// switched to the new one below.
			boolean textUpdate = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist));
			// The modes are read from the stored preferences, so they override whatever modes the
			// manager's playlist was saved with.
			RepeatMode repeatBeforeSync = this.activity.getRepeatMode();
			PlayOrder playlistModeBeforeSync = this.activity.getPlaylistMode();
			// A null current playlist leaves the activity's playlist, list and service untouched.
			Playlist syncPlaylist = Audio106386_PlaylistManager.getCurrentPlaylist();
			if (syncPlaylist != null) {
				this.activity.playlist = syncPlaylist;
				this.activity.playlist.setRepeatMode(repeatBeforeSync);
				this.activity.playlist.setPlayOrder(playlistModeBeforeSync);
				// Before the hand-over, so the autoplay check sees what the service held.
				this.activity.bindPlaylistToList(this.activity.getListView());
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.updateModeIndicators();
				// Publishes this playlist as the manager's current one and starts a save.
				this.activity.savePlaylist();
				if (textUpdate) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
				this.activity.refreshSeekBar();
				// A paused track regains its blinking time after the seek bar refresh.
				if (this.activity.audioService != null && this.activity.isPlayingPlaylist()
				&& this.activity.audioService.getState() == PlaybackState.Paused) {
					this.activity.startPositionTicker();
				}
			}
		} else if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(statusBroadcastAction)) {
			// No usable saved copy was found, so the playlist is rebuilt from the resource arrays;
			// that later arrives as PLAYLIST_EXPANDED.
			this.activity.expandPlaylist();
		} else if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(statusBroadcastAction)) {
			boolean textUpdate = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist));
			RepeatMode repeatBeforeSync = this.activity.getRepeatMode();
			PlayOrder playlistModeBeforeSync = this.activity.getPlaylistMode();
			Playlist syncPlaylist = Audio106386_PlaylistManager.getCurrentPlaylist();
			if (syncPlaylist != null) {
				this.activity.playlist = syncPlaylist;
				this.activity.playlist.setRepeatMode(repeatBeforeSync);
				this.activity.playlist.setPlayOrder(playlistModeBeforeSync);
				// Before the hand-over, so the autoplay check sees what the service held.
				this.activity.bindPlaylistToList(this.activity.getListView());
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.updateModeIndicators();
				if (textUpdate) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
			}
			// Runs even when no playlist came back, so the spinner never stays up after an
			// expansion ends.
			this.activity.hideRefreshSpinner();
		} else if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(statusBroadcastAction)) {
		} else if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.ERROR".equals(statusBroadcastAction)) {
			String status = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on a status that names no PlaylistStatus constant. Only
				// ERROR_EXPANDING has an effect here: it ends the spinner that expandPlaylist
				// started.
				PlaylistStatus statusLevel = PlaylistStatus.valueOf(status);
				switch (statusLevel) {
					case ERROR_EXPANDING:
						this.activity.hideRefreshSpinner();
						break;
				}
			}
		}
	}
}
