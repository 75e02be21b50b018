package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the player service and reconciles its playlist with the service's once
 * connected.
 */
final class PlayerServiceConnectionB implements ServiceConnection
{
    final Audio106396 activity;

    PlayerServiceConnectionB(Audio106396 audio106396)
    {
        activity = audio106396;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        activity.audioService = (AudioService)serviceBinder.getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        activity.updateStatus();
        // A paused service is resumed as soon as the activity binds.
        if(activity.audioService.getState() == PlaybackState.Paused)
            Audio106396.resumePlayback(activity);
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty service adopts the activity's playlist. Otherwise the service's list wins,
            // and the activity and adapter follow it.
            if(playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.reload();
                activity.audioService.setSelectedIndex(Audio106396.getCurrentIndex());
            } else
            if(activity.playlist.isDifferent(playlist))
            {
                activity.playlist = playlist;
                activity.audioService.reload();
                activity.audioService.setSelectedIndex(Audio106396.getCurrentIndex());
                Audio106396.getCurrentIndex();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Audio106396.getCurrentIndex();
            // List view and scroll position are restored only on the initial load.
            if(activity.initialLoad)
            {
                Audio106396.restorePlaylistView(activity);
                Audio106396.restoreScroll(activity);
            }
        }
        Audio106396.refreshPlayerState(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
