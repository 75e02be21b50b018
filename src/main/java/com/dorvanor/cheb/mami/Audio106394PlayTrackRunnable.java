/*
 * Carries one track's load result to the screen. It fills and rewinds the track info, swaps dialog
 * 3 for dialog 2, then passes the item's URL to isNewHtml. The item and result are captured at
 * construction.
 */
package com.dorvanor.cheb.mami;

final class Audio106394PlayTrackRunnable implements Runnable {
	final Audio106394 activity;

	final AudioItem item;
	final AudioResult info;

	Audio106394PlayTrackRunnable(Audio106394 activity, AudioItem current, AudioResult info) {
		this.activity = activity;
		this.item = current;
		this.info = info;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, and dialog 2 is shown only after the load result is applied
		// and its scroll offset is reset.
		activity.removeDialog(3);

		Audio106394.fillTrackInfo(activity, item, info);

		Audio106394.resetTrackInfoScroll(activity);

		// Raised before showDialog, so the flag is already true when dialog 2 appears.
		activity.showingTrackInfo = true;
		activity.showDialog(2);

		Audio106394.isNewHtml(activity, item.getUri());
	}
};
