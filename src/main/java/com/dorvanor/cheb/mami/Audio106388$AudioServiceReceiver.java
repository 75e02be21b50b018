/*
 * Receives AudioService broadcasts for Audio106388 and mirrors them on its screen. State changes
 * drive the title, the play and pause buttons, the time label and the seek bar; position
 * broadcasts move the seek bar, and text and error broadcasts set the title. Every broadcast is
 * dropped unless the service holds this activity's playlist. TRACK_CHANGED, which the filter set
 * up in onStart also lists, matches no branch here.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from the audio service to monitor playback
 * events.
 */
public class Audio106388$AudioServiceReceiver extends BroadcastReceiver {
	final Audio106388 activity;

	public Audio106388$AudioServiceReceiver(Audio106388 listActivity) {
		super();
		this.activity = listActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts are ignored unless the service is playing this activity's playlist.
		if (!activity.isPlayingThisPlaylist())
			return;
			
		if ("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent
					.getStringExtra("com.dorvanor.cheb.mami.extra.STATE");
			intent.getIntExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
			
			// valueOf throws if the STATE extra is missing or not a PlaybackState name.
			PlaybackState newState = PlaybackState.valueOf(stateName);
			switch (newState) {
			// Preparing resets the position to 0:00 and shows the pause button ahead of playback;
			// a null seek bar is skipped, but the label is still reset.
			case Preparing:
				if (activity.audioService != null) {
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}
				activity.updatePlayPauseButtons(true);
				activity.showCurrentTime();
				if (activity.seekBar != null)
					activity.seekBar.setProgress(0);
				activity.setCurrentTimeText("0:00");
				break;

			// resetSeekBar looks the bar up again if onStop cleared it, unlike the Preparing
			// branch, which skips a null bar.
			case Stopped:
				activity.resetSeekBar();
				activity.updatePlayPauseButtons(false);
				activity.showCurrentTime();
				// On stop the title is blanked, unless it already shows the "no track" text.
				if (activity.statusText != null
						&& !activity.statusText
								.equals(activity
										.getString(R.string.no_track))) {
					activity.setTrackTitle("");
				}
				break;

			// updateProgressUi sets the maximum, position and total time, and queues the
			// one-second updater while the service is playing.
			case Playing:
				activity.updateProgressUi();
				activity.updatePlayPauseButtons(true);
				activity.showCurrentTime();
				break;

			// The time label keeps its last value and blinks until showCurrentTime stops it on the
			// next Preparing, Stopped or Playing state.
			case Paused:
				activity.updatePlayPauseButtons(false);
				activity.blinkCurrentTime();
				break;

			default:
				break;

			}
			// The list is redrawn after every state change so row indicators follow the service.
			BaseAdapter adapter = (BaseAdapter) activity
					.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED".equals(action)) {
			// With the seek bar cleared by onStop, position broadcasts change neither the bar nor
			// the time label.
			if (activity.seekBar != null) {
				int pos = intent.getIntExtra("com.dorvanor.cheb.mami.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(pos);
				activity.setCurrentTimeText(TimeFormatter.format(pos));
			}
		} else if ("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlaying = intent
					.getStringExtra("com.dorvanor.cheb.mami.extra.NOW_PLAYING_TEXT");
			// An empty text shows "no track". While stopped, a new text is blanked unless "no
			// track" is already shown.
			if (nowPlaying == null || nowPlaying.length() == 0) {
				nowPlaying = activity.getString(R.string.no_track);
			} else if (activity.audioService != null
					&& activity.audioService.getState() == PlaybackState.Stopped
					&& activity.statusText != null
					&& !activity.statusText
							.equals(activity
									.getString(R.string.no_track)))
				nowPlaying = "";
			activity.setTrackTitle(nowPlaying);
		} else if ("com.dorvanor.cheb.mami.broadcast.ERROR".equals(action)) {
			String message = intent
					.getStringExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE");
			// A null message leaves the current title in place.
			if (message != null)
				activity.setTrackTitle(message);
		}
	}
}
