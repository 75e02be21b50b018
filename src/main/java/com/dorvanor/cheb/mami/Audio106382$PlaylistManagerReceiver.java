/*
 * Applies the playlist manager's broadcast results to one Audio106382 activity. For a loaded or
 * expanded result, it fetches the playlist from the manager's static getPlaylist and stamps it
 * with the stored repeat and shuffle modes. It then shows the playlist, offers it to the audio
 * service and restarts the cache-state task. A missing saved file starts an expansion, and an
 * expansion error removes the spinner. Registered without a handler, onReceive runs on the main
 * thread and works directly on the activity's package-private fields, between registration in
 * onStart and unregistration in onStop.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity. Loaded and expanded playlists replace
 * activity.playlist.
 */
public class Audio106382$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The activity whose fields every branch reads and replaces. It is fixed at construction and
     * never null-checked, so the receiver must be built with a live activity.
     */
    final Audio106382 activity;

    public Audio106382$PlaylistManagerReceiver(Audio106382 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action matches none of the branches, because each test calls equals on the
        // constant string, not on the action.
        String action = intent.getAction();

        if ("com.dorvanor.cheb.mami.Audio106382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before the playlist is replaced. It tells whether the service had no
            // playlist or held the old one, and only then is the service given the new one.
            boolean active = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
                    (activity.audioService.getPlaylist() != null &&
                    activity.audioService.getPlaylist().isSameAs(activity.playlist)));
            // Both modes are read from the shared preferences file first, so the loaded playlist
            // takes the user's last choice even if the service is playing with other modes.
            RepeatMode currRepeatMode = activity.getRepeatMode();
            PlayOrder currOrderMode = activity.getPlaylistMode();
            // The result comes from the manager's static slot, not from the intent. A null here
            // leaves the current playlist, the list and the service untouched.
            Playlist newPlaylist = Audio106382_PlaylistManager.getPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                // The loaded playlist takes the modes stored in preferences, not the ones it was
                // saved with.
                activity.playlist.setRepeatMode(currRepeatMode);
                activity.playlist.setPlayOrder(currOrderMode);
                // Before the hand-over, so the autoplay check sees what the service held.
                activity.refreshList(activity.getListView());
                // onPlaylistChanged tries to carry the service's place into the new playlist. If
                // the service holds an unrelated playlist, it returns early and the service keeps
                // playing that one.
                activity.onPlaylistChanged(newPlaylist);

                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // The loaded playlist is written back to the file.
                activity.savePlaylist();
                // active is false when the service was playing some other playlist, so a
                // background load never interrupts it; the activity then only shows the new list.
                if (active)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                // Redraws the seek bar, times and buttons now that isPlaying compares against the
                // newly assigned playlist.
                activity.updateNowPlaying();
                // Start the time blinking if the service is paused, because updateNowPlaying does not
                // start it.
                if (activity.audioService != null && activity.isPlaying() &&
                        activity.audioService.getState() == PlaybackState.Paused)
                {
                    // progressTicker is set when the activity is constructed, so this guard
                    // matters only if the field is later cleared.
                    if (activity.progressTicker != null)
                    {
                       activity.progressTicker.startBlinking();
                    }
                }
                // The cache states follow the new playlist.
                activity.updateUi();
            }
        }
        else if ("com.dorvanor.cheb.mami.Audio106382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved playlist, so build it from resources instead.
            activity.expandPlaylist();
        }
        else if ("com.dorvanor.cheb.mami.Audio106382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // nothing to do
        }
        else if ("com.dorvanor.cheb.mami.Audio106382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Evaluated before activity.playlist is replaced, as in the loaded branch, so that it
            // compares the service's playlist with the old one.
            boolean active = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
                    (activity.audioService.getPlaylist() != null &&
                    activity.audioService.getPlaylist().isSameAs(activity.playlist)));
            RepeatMode currRepeatMode = activity.getRepeatMode();
            PlayOrder currOrderMode = activity.getPlaylistMode();
            // getPlaylist is read again after the expansion; expandPlaylist put the unexpanded
            // playlist into the same static slot before starting it.
            Playlist newPlaylist = Audio106382_PlaylistManager.getPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(currRepeatMode);
                activity.playlist.setPlayOrder(currOrderMode);
                // Before the hand-over, so the autoplay check sees what the service held.
                activity.refreshList(activity.getListView());
                activity.onPlaylistChanged(newPlaylist);
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Unlike the loaded branch, savePlaylist is not called here. expandPlaylist
                // already asked the manager to save after expanding.
                if (active) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateUi();
            }
            // The progress indicator is hidden even when the manager returned no playlist.
            activity.hideProgressIndicator();
        }
        else if ("com.dorvanor.cheb.mami.Audio106382.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // A missing extra leaves status null, and the broadcast is then ignored.
            String msg = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS");
            PlaylistStatus status = null;
            if (msg != null)
            {
                // The status extra must name a PlaylistStatus constant; valueOf throws otherwise.
                status = PlaylistStatus.valueOf(msg);
                // Only ERROR_EXPANDING is acted on, because expansion is what shows the spinner;
                // every other status leaves the screen as it is.
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
