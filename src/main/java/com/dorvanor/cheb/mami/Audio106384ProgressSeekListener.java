/*
 * Turns user drags on the progress seek bar into seeks on the audio service and keeps the
 * elapsed-time label in step with the thumb. Nothing happens while no service is set.
 */
package com.dorvanor.cheb.mami;

import android.widget.SeekBar;

final class Audio106384ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

	final Audio106384 player;

	Audio106384ProgressSeekListener(Audio106384 player) {
		this.player = player;
	}

	/**
	 * Only user drags count; setProgress calls from code arrive with fromUser false and are
	 * ignored.
	 */
	@Override
	public final void onProgressChanged(SeekBar sk, int progress,
			boolean fromUser) {
		// do nothing
		if (!fromUser) {
			return;
		}

		// guards
		if (player.audioService == null) {
			return;
		}

		// set new position
		boolean playing = player.isPlaying();
		// While not playing, only the label follows the thumb and the service position stays
		// unchanged.
		if (playing) {
			player.audioService.seekTo(progress);
		}

		// The same progress value feeds both seekTo and TimeFormatter.format, so the bar, label
		// and service share one unit.
		String progLabel = TimeFormatter.format(progress);
		player.setProgressText(progLabel);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// nop
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		// nop
	}
}
