/*
 * Connects an Audio106386 screen to the playback service once the bind completes.
 * onServiceConnected stores the service, marks it bound, refreshes the seek bar and syncs the
 * playlists. If the service has no tracks, the screen's playlist goes to the service. If the
 * service holds another copy of the same playlist, the screen adopts that copy. On the first sync
 * it may start track 0, and it then always starts the cache-state task. onServiceDisconnected only
 * clears the bound flag.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class MainServiceConnection implements ServiceConnection {
    final Audio106386 activity;

    MainServiceConnection(Audio106386 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. The audioService reference stays set.
        activity.serviceBound = false;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the binder is a ServiceBinder holding an AudioService. Any other binder throws
        // ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        // serviceBound is set before refreshSeekBar and the later calls, which may depend on it.
        activity.serviceBound = true;
        activity.refreshSeekBar();
        // A paused service makes the elapsed time blink, as the Paused broadcast does.
        if (activity.audioService.getState() == PlaybackState.Paused)
            activity.startPositionTicker();
        if (activity.playlist != null && activity.audioService != null) {
            // Hand our playlist to the service if it has none, otherwise adopt the service's one
            // when appropriate.
            Playlist existing = activity.audioService.getPlaylist();
            // Measured before the hand-over, for the autoplay check of the first sync.
            boolean wasPlayingPlaylist = activity.isPlayingPlaylist();
            // An empty service playlist counts as none, so the screen's list replaces it and
            // autoplay is set from loadOnStart.
            if (existing == null || existing.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoPlayOnStart(Audio106386.loadOnStart);
            } else if (activity.playlist.shouldReplaceWith(existing)) {
                // shouldReplaceWith is true only for a different object with the same id. The same
                // instance, or a different id, leaves both playlists as they are.
                activity.playlist = existing;
                activity.audioService.refresh();
                activity.audioService.setAutoPlayOnStart(Audio106386.loadOnStart);
                // The cast assumes the list adapter is a PlaylistAdapter.
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                // Keeps the list view showing the adopted playlist. A missing adapter is skipped.
                if (adapter != null)
                    adapter.setPlaylist(existing);
            }
            // Autoplay is considered only on the first sync, with the same rule as
            // bindPlaylistToList.
            if (activity.initialSync) {
                // Example: the service requests autoplay, so track 0 plays. Otherwise it plays
                // only when the service autoplays when idle and the screen was not already playing
                // its playlist before the hand-over.
                if (activity.audioService.isAutoPlayRequested()
                        || (activity.audioService.isAutoPlayWhenIdle() && !wasPlayingPlaylist))
                    activity.playTrack(0);
                // Cleared whether or not a track started, so a later reconnect skips this block.
                activity.initialSync = false;
            }
        }
        // Runs even when there is no local playlist.
        activity.startCacheStateTask();
    }
}
