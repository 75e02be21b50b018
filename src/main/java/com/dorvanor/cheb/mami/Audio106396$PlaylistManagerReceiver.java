/*
 * Applies the playlist manager's results to Audio106396. A loaded or expanded playlist replaces
 * activity.playlist, takes the current repeat and shuffle modes, is shown in the list, handed to
 * the audio service and reflected in the indicators. A failed load starts an expansion, and an
 * expansion error hides the refresh spinner. The load and expand paths differ in that loading also
 * saves the playlist and resumes the pause blink, while expanding always hides the spinner, even
 * when no playlist arrived.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106396$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio106396 activity;
    
    public Audio106396$PlaylistManagerReceiver(Audio106396 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        if ("com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
            // This is computed before activity.playlist is replaced, so it tells whether the
            // service held the old playlist or none at all. With no bound service it is false.
            boolean serviceHasThisPlaylist = 
                activity.audioService != null && 
                    (activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().isSameAs(activity.playlist));
            // The modes are read before the swap, so that if preferences are unavailable the
            // fallback to activity.playlist still reads the old playlist's modes.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            
            Playlist newPlaylist = Audio106396_PlaylistManager.getCurrentPlaylist();
            // When the manager has no current playlist, nothing on the screen changes for a load.
            if (newPlaylist != null) {
                
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                
                // Before the hand-over, so the autoplay check sees what the service held.
                activity.refreshList(activity.getListView());
                activity.syncServicePlaylist(activity.playlist);
                
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // The save goes through the manager's current-playlist slot and a SAVE service
                // request.
                activity.savePlaylist();
                
                // The playlist is handed over again only when the service held the old playlist or
                // none. For example, if the service was playing a different playlist, it is left
                // untouched.
                if (serviceHasThisPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updateSeekBar();
                // The time display resumes blinking when the service is paused on this playlist.
                boolean setAnimationFrame = 
                    activity.audioService != null
                        && activity.isPlaying()
                        && activity.audioService.getState() == PlaybackState.Paused;
                if (setAnimationFrame) {
                    if (activity.ticker != null) {
                        activity.ticker.startBlinking();
                    }
                }
            }
            
        
        } else if ("com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // When no saved playlist could be loaded, the playlist is rebuilt from the resource
            // arrays through an expansion.
            activity.expandPlaylist();
        
        } else if ("com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            boolean serviceHasThisPlaylist = 
                activity.audioService != null && 
                    (activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().isSameAs(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            
            Playlist newPlaylist = Audio106396_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                
                // Before the hand-over, so the autoplay check sees what the service held.
                activity.refreshList(activity.getListView());
                activity.syncServicePlaylist(activity.playlist);
                
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (serviceHasThisPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden whether or not an expanded playlist arrived.
            activity.hideRefreshProgress();
        
        } else if (!"com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // Enum.valueOf throws for a status string that names no PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
