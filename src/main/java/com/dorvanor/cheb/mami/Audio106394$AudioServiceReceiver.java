/*
 * Turns the audio service's broadcasts into updates of the activity's seek bar, play/pause
 * control, blinking time, track title and list rows. onReceive branches on the intent action only
 * while activity.isPlayingCurrentPlaylist() is true. A state change sets the controls for the new
 * PlaybackState and then redraws the list. Position, now-playing and error broadcasts write
 * straight to the seek bar and title. The activity's seekBar, statusText and audioService may each
 * be null, so they are checked before use.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Mirrors player broadcasts into the controls. Every broadcast is ignored unless the service is
 * playing this screen's playlist.
 */
public class Audio106394$AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Set once in the constructor; every handler reads and writes this activity's fields and
	 * views.
	 */
	final Audio106394 activity;

	public Audio106394$AudioServiceReceiver(final Audio106394 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (activity.isPlayingCurrentPlaylist()) {
			if ("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.dorvanor.cheb.mami.extra.STATE");
				intent.getIntExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState.
				final PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					// On stop the title is blanked, unless it already shows the no_track
					// placeholder.
					case Stopped:
						Audio106394.resetSeekBar(activity);
						Audio106394.showPlayPause(activity, false);
						Audio106394.stopBlinking(activity);
						if (activity.statusText != null) {
							if (activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
								activity.setTrackTitle("");
							}
						}
						break;
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						Audio106394.showPlayPause(activity, true);
						Audio106394.stopBlinking(activity);
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						// The time text is reset even when seekBar is null, so a newly prepared
						// track always shows 0:00.
						activity.setCurrentTime("0:00");
						break;
					case Playing: {
						Audio106394.shouldRefreshSeekBar();
						activity.updateSeekBar();
						Audio106394.showPlayPause(activity, true);
						Audio106394.stopBlinking(activity);
						break;
					}
					// While paused the current time blinks; every other state stops the blinking.
					case Paused:
						Audio106394.showPlayPause(activity, false);
						Audio106394.startBlinking(activity);
						break;
					default:
						break;
				}
				// Redrawn after every state change so the row highlight follows playback.
				final BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The same value drives both the bar progress and, through formatTime, the
					// time text. A missing extra gives 0. For example, 0 moves the bar to its
					// start.
					final int seekPosition = intent.getIntExtra("com.dorvanor.cheb.mami.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					final String currentText = Audio106394.formatTime(seekPosition);
					activity.setCurrentTime(currentText);
				}
				else {
					Audio106394.isPositionTrackingEnabled();
				}
			}
			else if ("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio106394.isNowPlayingEnabled();
				String nowPlaying = intent.getStringExtra("com.dorvanor.cheb.mami.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. After a stop, any other text is
				// replaced by blank.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null) {
					// With no audioService, non-empty text is shown as received, even after a
					// stop.
					final PlaybackState state = activity.audioService.getState();
					if (state == PlaybackState.Stopped) {
						if (activity.statusText != null) {
							if (activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
								nowPlaying = "";
							}
						}
					}
				}
				activity.setTrackTitle(nowPlaying);
			}
			else if ("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED".equals(action)) {
				/* Track changes need no handling here. */
			}
			else if ("com.dorvanor.cheb.mami.broadcast.ERROR".equals(action)) {
				final String errorText = intent.getStringExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE");
				// A missing message leaves the current title unchanged.
				if (errorText != null) {
					activity.setTrackTitle(errorText);
				}
			}
		}
	}

}
