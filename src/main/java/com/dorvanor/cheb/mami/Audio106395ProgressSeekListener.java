/*
 * Listens to Audio106395's seek bar and turns user drags into seekTo calls on the bound service,
 * while keeping the time label in step with the thumb.
 */
package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106395ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio106395 activity;
	
	Audio106395ProgressSeekListener(Audio106395 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar,
			int progress,
			boolean fromUser) {
		// Ignores progress set in code. Seeking happens only while this playlist is playing, but
		// the time label follows every user drag.
		if(fromUser && activity.audioService != null) {
			if(activity.isPlayingCurrentPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			// The label follows the thumb even when no seek is sent, so a drag previews a time
			// without moving playback.
			activity.setCurrentTime(Audio106395.formatTime(progress));
		}
	}

	/**
	 * Touch start and stop need no handling; all the work happens on each progress change.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
};
