/*
 * On connect, stores the bound AudioService in the Audio106395 activity, refreshes the seek bar
 * and blink state, and then makes the two playlists agree. The activity's list goes to an empty
 * service, or the service's list replaces the activity's when shouldReplaceWith says so. On the
 * first load it may also start the first track. The activity's audioService, boundToService,
 * playlist and initialLoad fields are all read and written here.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the player service and reconciles its playlist with the service's once
 * connected.
 */
final class Audio106395PlayerServiceConnection implements ServiceConnection
{
    /**
     * The activity whose fields this connection fills; fixed at construction.
     */
    final Audio106395 activity;

    Audio106395PlayerServiceConnection(Audio106395 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder; any other binder type throws ClassCastException
        // here.
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        activity.audioService = (AudioService)serviceBinder.getService();
        activity.boundToService = true;
        // Runs before the playlist checks, so the seek bar reflects the service even when the
        // activity has no playlist yet.
        activity.updateSeekBar();
        // A paused service makes the current time blink as soon as the activity binds.
        if(activity.audioService.getState() == PlaybackState.Paused)
            Audio106395.startBlinking(activity);
        // With no activity playlist, the reconciliation and the autoplay check are both skipped,
        // and initialLoad stays set.
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            // Measured before the hand-over, for the autoplay check of the initial load.
            boolean wasPlayingCurrentPlaylist = activity.isPlayingCurrentPlaylist();
            // An empty service adopts the activity's playlist. Otherwise the service's list wins,
            // and the activity and adapter follow it.
            if(playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoPlayOnStart(Audio106395.enabled);
            } else
            if(activity.playlist.shouldReplaceWith(playlist))
            {
                // The activity now holds the service's own Playlist object, so later changes made
                // through one are seen through the other.
                activity.playlist = playlist;
                activity.audioService.refresh();
                activity.audioService.setAutoPlayOnStart(Audio106395.enabled);
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Autoplay is considered only on the initial load, with the same rule as
            // updateListAdapter.
            if(activity.initialLoad)
            {
                if(activity.audioService.isAutoPlayRequested() || (activity.audioService.isAutoPlayWhenIdle() && !wasPlayingCurrentPlaylist))
                    Audio106395.playFirstTrack(activity);
                // Cleared whether or not a track started, so autoplay is tried at most once.
                Audio106395.clearInitialLoad(activity);
            }
        }
        // Runs on every connect, including those that skipped reconciliation.
        Audio106395.refreshPlayerState(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.boundToService = false;
    }
}
