/*
 * Copies the service's playback position into the seek bar and the time label. It then schedules
 * itself again on the seek bar one second later, for as long as the service reports playing. With
 * no service or no seek bar it does nothing and does not reschedule.
 */
package com.dorvanor.cheb.mami;

final class Audio106394ProgressUpdater implements Runnable {
	final Audio106394 activity;

	Audio106394ProgressUpdater(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int currentPos = activity.audioService.getCurrentPosition();
				// A position of -1 is passed to the bar as is, but the label shows 0:00 instead of
				// a converted time.
				if (currentPos != -1) {
					activity.seekBar.setProgress(currentPos);
					activity.setCurrentTime(Audio106394.formatTime(currentPos));
				} else {
					activity.seekBar.setProgress(currentPos);
					activity.setCurrentTime("0:00");
				}

				// Post the updater again while playing to keep the progress current
				if (activity.audioService.isPlaying()) {
					// Rescheduling stops once playback stops, so the updater must be posted again
					// to resume.
					activity.seekBar.postDelayed(activity.progressUpdater, 1000);
				}
			}
		}
	}
};
