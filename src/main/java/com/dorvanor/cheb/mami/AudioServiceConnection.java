/*
 * Links the Audio106381 screen to the bound AudioService. On connect it stores the service,
 * refreshes the seek bar and starts blinking if playback is paused. It then reconciles the
 * screen's playlist with the service's, may auto-play track 0 on the first load, and finally
 * refreshes the UI. On disconnect it only clears serviceBound.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio106381 audio;

    AudioServiceConnection(Audio106381 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.audio.serviceBound = false;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder, so the bound service must return a binder of that
        // type or this throws ClassCastException.
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        if (this.audio.audioService.getState() == PlaybackState.Paused) {
            this.audio.progressTicker.startBlinking();
        }
        if (this.audio.playlist != null && this.audio.audioService != null) {
            // Hand our playlist to the service if it has none, otherwise adopt the service's one when appropriate.
            final Playlist existing = this.audio.audioService.getPlaylist();
            // Measured before the hand-over, for the autoplay check of the first load.
            final boolean wasPlaybackActive = this.audio.isPlaybackActive();
            // A null or empty service playlist takes the screen's playlist, so the screen's list
            // wins when the service has nothing loaded.
            if (existing == null || existing.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refresh();
                this.audio.audioService.setAutoPlayOnStart(Audio106381.defaultFlag);
            } else {
                if (this.audio.playlist.shouldReplaceWith(existing)) {
                    this.audio.playlist = existing;
                    this.audio.audioService.refresh();
                    this.audio.audioService.setAutoPlayOnStart(Audio106381.defaultFlag);
                    // The adapter is pointed at the adopted playlist so the visible list matches
                    // what the service plays.
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.audio.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(existing);
                    }
                }
            }
            // On the first load track 0 plays under the same rule as in refreshList.
            if (this.audio.firstLoad) {
                // && binds tighter than ||, so an explicit auto-play request always plays track 0.
                // Idle auto-play plays only if no playback was active before the hand-over.
                if (this.audio.audioService.isAutoPlayRequested() || this.audio.audioService.isAutoPlayWhenIdle()
                        && !wasPlaybackActive) {
                    this.audio.playTrack(0);
                }
                this.audio.firstLoad = false;
            }
        }
        this.audio.updateUi();
    }
}
