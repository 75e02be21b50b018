package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio106388ServiceConnection implements ServiceConnection {
    final Audio106388 activity;

    Audio106388ServiceConnection(Audio106388 audio106388activity) {
        activity = audio106388activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname,
            IBinder ibinder) {
        // The binder must be a ServiceBinder; any other binder throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) ibinder)
                .getService();
        activity.serviceBound = true;
        activity.updateProgressUi();
        Audio106388.refreshStatus();
        if (activity.audioService.getState() == PlaybackState.Paused)
            Audio106388.showPausedState(activity);
        // Playlist sync runs only when this activity has a playlist.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A non-empty service playlist wins: when it differs, this activity and its adapter
            // adopt it.
            if (playlist != null && playlist.size() != 0) {
                if (activity.playlist.shouldReplaceWith(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.refresh();
                    AudioService audioservice1 = activity.audioService;
                    Audio106388 audio106388activity1 = activity;
                    audioservice1.setAutoPlayOnStart(Audio106388.getPlayMode());
                    Audio106388.getPlayMode();
                    PlaylistAdapter playlistadapter = (PlaylistAdapter) activity
                            .getListAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else {
                // An empty or missing service playlist is replaced by this activity's playlist,
                // then applied with the current play mode.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                AudioService audioservice = activity.audioService;
                Audio106388 audio106388activity = activity;
                audioservice.setAutoPlayOnStart(Audio106388.getPlayMode());
            }
            Audio106388.getPlayMode();
            // Scroll and track-info state are restored only on the initial load.
            if (activity.initialLoad) {
                Audio106388.restoreScrollState(activity);
                Audio106388.restoreTrackInfo(activity);
            }
        }
        // Runs on every connect, even without a playlist.
        Audio106388.onPlaybackBound(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.serviceBound = false;
    }
}
