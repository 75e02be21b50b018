package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasts from the Playlist Manager publishing new events (such as the
 * loaded or expanded playlist).
 */
public class Audio106385$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio106385 activity;

    public Audio106385$PlaylistManagerReceiver(Audio106385 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        	boolean playlistsWereRelated = false;

	    	if (activity.audioService != null) {
    	    	Playlist servicePlaylist = activity.audioService.getPlaylist();
    	    	// Measured before activity.playlist is replaced; a service without a playlist
    	    	// counts as related.
    	    	playlistsWereRelated = servicePlaylist == null || servicePlaylist.isSameAs(activity.playlist);
	    	}

	        RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
	    	Playlist savedPlaylist = Audio106385_PlaylistManager.getCurrentPlaylist();
	    	if (savedPlaylist != null) {
            	activity.playlist = savedPlaylist;
            	// Modes from preferences override the ones saved with the playlist.
            	activity.playlist.setRepeatMode(repeatMode);
            	activity.playlist.setPlayOrder(shuffleMode);
            	// Before the hand-over, so the autoplay check sees what the service held.
            	activity.refreshList(activity.getListView());
            	activity.swapServicePlaylist(activity.playlist);
            	activity.updateModeIndicators();
				// A loaded playlist is saved again with the modes just applied.
				activity.savePlaylist();
				if (playlistsWereRelated) {
					// playlistsWereRelated is true only when audioService was non-null above.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					activity.stopProgressTicker();
				}
	    	}
        } else if ("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand and save the Playlist instead
			activity.expandPlaylist();
        } else if ("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	
        	boolean playlistsWereRelated = false;

	    	// Compare playlists to see if we just swapped one in underneath
        	// an active playback service
	    	if (activity.audioService != null){
		    	Playlist servicePlaylist = activity.audioService.getPlaylist();
		    	playlistsWereRelated = servicePlaylist == null || servicePlaylist.isSameAs(activity.playlist);
	    	}

	    	RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
	    	Playlist savedPlaylist = Audio106385_PlaylistManager.getCurrentPlaylist();
    	    if (savedPlaylist != null) {
            	activity.playlist = savedPlaylist;
            	activity.playlist.setRepeatMode(repeatMode);
            	activity.playlist.setPlayOrder(shuffleMode);
            	// Before the hand-over, so the autoplay check sees what the service held.
            	activity.refreshList(activity.getListView());
            	activity.swapServicePlaylist(activity.playlist);
            	activity.updateModeIndicators();
				if (playlistsWereRelated) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
    	    }

			// Remove the progress indicator
			activity.hideRefreshProgress();
        } else if ("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	// Nothing to do once the playlist is saved
        } else if ("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.ERROR".equals(action)) {
        	
        	// Determine the type of error and take appropriate action
        	String statusName = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS");
        	if (statusName != null) {
            	// valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
            	// progress.
            	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
