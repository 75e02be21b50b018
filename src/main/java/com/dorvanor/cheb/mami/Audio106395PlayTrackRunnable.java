/*
 * Audio106395 version of the track runnable. It fills and rewinds the track info, swaps dialog 3
 * for dialog 2, then passes the item's URL to isNewHtml.
 */
package com.dorvanor.cheb.mami;

final class Audio106395PlayTrackRunnable implements Runnable {
	final Audio106395 activity;
	final AudioItem item;
	final AudioResult info;

	Audio106395PlayTrackRunnable(Audio106395 activity, AudioItem current, AudioResult info) {
		this.activity = activity;
		this.item = current;
		this.info = info;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the load result is applied, and dialog 2 is shown after the
		// track is set up.
		activity.removeDialog(3);

		Audio106395.fillTrackInfo(activity, item, info);

		Audio106395.resetTrackInfoScroll(activity);

		// Raised before showDialog, so the flag is already true once dialog 2 is on screen.
		activity.showingTrackInfo = true;
		activity.showDialog(2);

		Audio106395.isNewHtml(activity, item.getUri());
	}
};
