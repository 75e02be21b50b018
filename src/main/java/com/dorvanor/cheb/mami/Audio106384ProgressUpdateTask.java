/*
 * Reads the playback position from the audio service and mirrors it on the progress bar and time
 * label. It reschedules itself every second while playback continues. A missing service or
 * progress bar ends the cycle.
 */
package com.dorvanor.cheb.mami;

final class Audio106384ProgressUpdateTask implements Runnable {

	final Audio106384 player;

	Audio106384ProgressUpdateTask(Audio106384 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// guard
		if (player.audioService == null) {
			return;
		}

		// progress
		if (player.progressBar != null) {
			int pp = player.audioService.getCurrentPosition();
			// -1 means no known position, so the label shows 0:00.
			if (pp != -1) {
				player.progressBar.setProgress(pp);

				String prog = TimeFormatter.format(pp);
				player.setProgressText(prog);
			} else {
				// The bar still receives -1, which ProgressBar clamps to its minimum of 0.
				player.progressBar.setProgress(pp);
				player.setProgressText("0:00");
			}

			// update time
			if (player.audioService.isPlaying()) {
				// Re-posts progressUpdater after 1000 ms only while playing; otherwise updates
				// stop here.
				player.progressBar.postDelayed(player.progressUpdater, 1000);
			}
		}
	}
}
