/*
 * On connect, stores the bound AudioService in Audio106396, updates the seek bar and makes the two
 * playlists agree. An empty service takes the activity's list, or the activity takes the service's
 * list when shouldReplaceWith allows it. On the first load it may start track 0 through playTrack.
 * The activity's audioService, serviceBound, playlist and initialLoad fields are shared with the
 * rest of the screen.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the player service and reconciles its playlist with the service's once
 * connected.
 */
final class Audio106396PlayerServiceConnection implements ServiceConnection
{
    /**
     * The activity whose fields this connection fills; fixed at construction.
     */
    final Audio106396 activity;

    Audio106396PlayerServiceConnection(Audio106396 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder; any other type throws ClassCastException.
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        activity.audioService = (AudioService)serviceBinder.getService();
        activity.serviceBound = true;
        // Runs before the playlist checks, so the seek bar follows the service even when the
        // activity has no playlist yet.
        activity.updateSeekBar();
        // A paused service makes the current time blink as soon as the activity binds.
        if(activity.audioService.getState() == PlaybackState.Paused)
            activity.ticker.startBlinking();
        // Without an activity playlist, the reconciliation and the autoplay check are skipped, and
        // initialLoad stays true.
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            // Measured before the hand-over, for the autoplay check of the initial load.
            boolean wasPlaying = activity.isPlaying();
            // An empty service adopts the activity's playlist. Otherwise the service's list wins,
            // and the activity and adapter follow it.
            if(playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoPlayOnStart(Audio106396.sEnabled);
            } else
            if(activity.playlist.shouldReplaceWith(playlist))
            {
                // The activity now shares the service's Playlist object, so changes made through
                // one are seen through the other.
                activity.playlist = playlist;
                activity.audioService.refresh();
                activity.audioService.setAutoPlayOnStart(Audio106396.sEnabled);
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Autoplay is considered only on the initial load, with the same rule as refreshList.
            if(activity.initialLoad)
            {
                if(activity.audioService.isAutoPlayRequested() || (activity.audioService.isAutoPlayWhenIdle() && !wasPlaying))
                    activity.playTrack(0);
                // Cleared whether or not playback started, so autoplay is tried at most once.
                activity.initialLoad = false;
            }
        }
        // Runs on every connect, reconciled or not.
        Audio106396.refreshPlayerState(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
