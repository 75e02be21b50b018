/*
 * Handles the playlist manager's results for Audio106398. A loaded or expanded list replaces the
 * activity's playlist, takes on the persisted shuffle and repeat modes, is redrawn and is handed
 * to the service. A failed load starts an expansion, and an expansion error only stops the refresh
 * spinner. Both success branches read the list from the manager's static holder, not from the
 * intent.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager to determine 
 * if playlist loading succeeded or failed.
 */
public class Audio106398$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * The activity whose playlist and views this receiver updates; fixed at construction.
	 */
	final Audio106398 activity;

	public Audio106398$PlaylistManagerReceiver(Audio106398 listActivity) {
		super();
		this.activity = listActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares against the old list.
			// A service with no playlist also counts.
			boolean isServicePlaylist = (activity.audioService != null) && 
						(activity.audioService.getPlaylist() == null || 
						activity.audioService.getPlaylist().isSameAs(activity.playlist));
			// Read from preferences, not from the loaded file, so a loaded list always takes the
			// user's current modes.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getPlaylistMode();
			// A null holder means nothing usable was delivered, and the branch then changes
			// nothing.
			Playlist savedPlaylist = Audio106398_PlaylistManager.getCurrentPlaylist();
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				// Repeat and shuffle are applied from preferences first, so the service receives
				// the list with the persisted modes.
				// Before the hand-over, so the autoplay check sees what the service held.
				activity.refreshList(activity.getListView());
				// syncServicePlaylist carries the service's current index and playback state over
				// to the new list when both describe the same playlist.
				activity.syncServicePlaylist(activity.playlist);
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Loading saves the list again; the expanded branch below does not.
				activity.savePlaylist();
				// A service that held the old list, or none, receives the new list again and
				// refreshes.
				if (isServicePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				// Re-enables or disables the seek bar now that the playlist has changed.
				activity.updateProgressUi();
				if (activity.audioService != null && 
						activity.isPlayingThisPlaylist()) {
					// A paused service on this playlist makes the time blink again, since the
					// redraw above does not restore the blinking.
					PlaybackState state = activity.audioService.getState();
					if (state == PlaybackState.Paused) {
						activity.blinkCurrentTime();
					}
				}
			}
		} else if ("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A missing or stale saved playlist triggers a full expansion.
			activity.expandPlaylist();
		} else if ("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		    // Same test as in the load branch, taken before activity.playlist is replaced.
		    boolean isServicePlaylist = (activity.audioService != null) && 
						(activity.audioService.getPlaylist() == null || 
						activity.audioService.getPlaylist().isSameAs(activity.playlist));
		    RepeatMode repeatMode = activity.getRepeatMode();
		    PlayOrder shuffleMode = activity.getPlaylistMode();
		    // Read from the same static holder that expandPlaylist filled with the placeholder
		    // list.
		    Playlist savedPlaylist = Audio106398_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
                activity.playlist = savedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
				// Before the hand-over, so the autoplay check sees what the service held.
				activity.refreshList(activity.getListView());
				activity.syncServicePlaylist(activity.playlist);
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// As in the load branch, the service gets the new list only when it held the old
				// one or none.
				if (isServicePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
		    }
		    // The spinner is hidden even when no playlist was delivered.
		    activity.hideRefreshProgress();
		} else if ("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {			
		} else if ("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.ERROR".equals(action)) {
			// The status name travels as a string extra; without it, the error is ignored.
			String statusString = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws on an unknown status name. Only an expansion error affects the UI
				// here.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				// Errors other than ERROR_EXPANDING leave the screen as it is, including a spinner
				// that is still shown.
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
