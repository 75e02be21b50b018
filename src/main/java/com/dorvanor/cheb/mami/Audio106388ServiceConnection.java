/*
 * On binding to the audio service, stores it, refreshes the progress display and starts the blink
 * if paused, then reconciles the activity's playlist with the service's. A non-empty service
 * playlist is adopted when shouldReplaceWith allows it, with the list adapter repointed; otherwise
 * the activity's own playlist is pushed to the service. During an initial load it may start track
 * 0, and it always finishes by calling the static onPlaybackBound.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio106388ServiceConnection implements ServiceConnection {
    final Audio106388 activity;

    Audio106388ServiceConnection(Audio106388 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name,
            IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service)
                .getService();
        activity.bound = true;
        activity.updateProgressUi();
        // Only the Paused state triggers blinkCurrentTime.
        if (activity.audioService.getState() == PlaybackState.Paused)
            activity.blinkCurrentTime();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // Measured before the hand-over, for the autoplay check of the initial load.
            boolean wasPlayingThisPlaylist = activity.isPlayingThisPlaylist();
            // A missing or empty service playlist is treated alike, so the activity's playlist is
            // handed to the service.
            if (playlist != null && playlist.size() != 0) {
                if (activity.playlist.shouldReplaceWith(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoPlayOnStart(Audio106388.firstRun);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity
                            .getListAdapter();
                    // The adapter can be null, in which case only the activity and service get the
                    // new playlist.
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoPlayOnStart(Audio106388.firstRun);
            }
            // Autoplay is considered only on the initial load, with the same rule as refreshList.
            if (activity.initialLoad) {
                // Plays track 0 if the service requests autoplay, or if autoplay-when-idle is set
                // and the service was not playing this playlist before the hand-over.
                if (activity.audioService.isAutoPlayRequested()
                        || (activity.audioService.isAutoPlayWhenIdle() && !wasPlayingThisPlaylist))
                    activity.playTrack(0);
                // Cleared whether or not playback started, so a later reconnect skips this check
                // unless initialLoad is set again.
                activity.initialLoad = false;
            }
        }
        Audio106388.onPlaybackBound(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its old reference.
        activity.bound = false;
    }
}
