/*
 * Turns user drags on the seek bar into service seeks and time label updates. The progress value
 * is used unchanged, both as the seek target and as the input to formatTime.
 */
package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106394ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio106394 activity;
	
	Audio106394ProgressSeekListener(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar,
			int progress,
			boolean fromUser) {
		// Acts only on user drags, not on progress set in code. The service seeks only while it
		// plays this playlist, but the time label always follows the drag.
		if(fromUser && activity.audioService != null) {
			if(activity.isPlayingCurrentPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTime(Audio106394.formatTime(progress));
		}
	}

	/**
	 * Touch start and stop need no action, because seeking already happens on every progress
	 * change during the drag.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
};
