/*
 * Turns audio service broadcasts into updates of the activity's title, play and pause buttons,
 * seek bar, time text and list. It acts only while the service holds the activity's playlist. Each
 * action string selects one branch. A state change also redraws the list so its rows can show the
 * new state. The receiver calls package-private activity members directly, so it must run on the
 * main thread, where registered receivers are delivered.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio106386$AudioServiceReceiver extends BroadcastReceiver {
	final Audio106386 activity;

	public Audio106386$AudioServiceReceiver(Audio106386 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String statusBroadcastAction = intent.getAction();
		
		boolean playingPlaylist = this.activity.isPlayingPlaylist();
		// Broadcasts about any other playlist are dropped, so this screen never shows the state of
		// a list it isn't displaying.
		if (playingPlaylist) {
			if ("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(statusBroadcastAction)) {
				String nowPlayingText = intent.getStringExtra("com.dorvanor.cheb.mami.extra.NOW_PLAYING_TEXT");
				// A missing or empty title becomes the no-track string. When the service is
				// stopped and something other than that string is on screen, the title is cleared
				// instead, matching what the Stopped branch below does.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = this.activity.getString(R.string.no_track);
				} else if (this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped) {
					if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
    					nowPlayingText = "";
    				}
				}
				this.activity.setTrackTitle(nowPlayingText);
			} else if ("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED".equals(statusBroadcastAction)) {
			} else if ("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED".equals(statusBroadcastAction)) {
				String playbackStateString = intent.getStringExtra("com.dorvanor.cheb.mami.extra.STATE");
				// valueOf throws if the extra is missing or names no PlaybackState constant.
				PlaybackState playbackState = PlaybackState.valueOf(playbackStateString);
				switch (playbackState) {
				case Preparing:
					if (this.activity.audioService != null) {
						this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
					}
					this.activity.updatePlayPauseButtons(true);
					// A track being prepared starts from zero, so any blinking is stopped and both
					// the seek bar and the time text are reset.
					this.activity.stopPositionTicker();
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setCurrentTimeText("0:00");
					break;
				case Playing:
					this.activity.refreshSeekBar();
					this.activity.updatePlayPauseButtons(true);
					this.activity.stopPositionTicker();
					break;
				case Stopped:
					this.activity.resetSeekBar();
					this.activity.updatePlayPauseButtons(false);
					this.activity.stopPositionTicker();
					if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
    					this.activity.setTrackTitle("");
    				}
					break;
				case Paused:
					this.activity.updatePlayPauseButtons(false);
					// The paused state makes the current time blink until the next state change
					// stops it.
					this.activity.startPositionTicker();
					break;
				}
				// Redrawn after every state change so the rows can reflect which item is playing,
				// paused or stopped.
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED".equals(statusBroadcastAction)) {
				if (this.activity.seekBar != null) {
					// A missing extra counts as position 0. The same value drives both the seek
					// bar progress and the formatted time text, so they always agree.
					int seekPosition = intent.getIntExtra("com.dorvanor.cheb.mami.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(seekPosition);
					this.activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dorvanor.cheb.mami.broadcast.ERROR".equals(statusBroadcastAction)) {
				String errorMessage = intent.getStringExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
