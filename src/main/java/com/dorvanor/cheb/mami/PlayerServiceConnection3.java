package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the player service and reconciles its playlist with the service's once
 * connected.
 */
final class PlayerServiceConnection3 implements ServiceConnection
{
    final Audio106395 activity;

    PlayerServiceConnection3(Audio106395 audio106395)
    {
        activity = audio106395;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        activity.audioService = (AudioService)serviceBinder.getService();
        activity.boundToService = true;
        activity.updateSeekBar();
        activity.updateStatus();
        // A paused service is resumed as soon as the activity binds.
        if(activity.audioService.getState() == PlaybackState.Paused)
            Audio106395.resumePlayback(activity);
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty service adopts the activity's playlist. Otherwise the service's list wins,
            // and the activity and adapter follow it.
            if(playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.reload();
                activity.audioService.setSelectedIndex(Audio106395.getCurrentIndex());
            } else
            if(activity.playlist.isDifferent(playlist))
            {
                activity.playlist = playlist;
                activity.audioService.reload();
                activity.audioService.setSelectedIndex(Audio106395.getCurrentIndex());
                Audio106395.getCurrentIndex();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Audio106395.getCurrentIndex();
            // List view and scroll position are restored only on the initial load.
            if(activity.initialLoad)
            {
                Audio106395.restorePlaylistView(activity);
                Audio106395.restoreScroll(activity);
            }
        }
        Audio106395.refreshPlayerState(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.boundToService = false;
    }
}
