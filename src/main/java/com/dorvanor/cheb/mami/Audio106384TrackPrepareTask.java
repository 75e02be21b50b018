/*
 * Shows the details dialog for an item once its audio result is available. updateTrackInfo fills
 * the player from the item and callback, and then the scroll is reset, the shown flag is set and
 * the dialog opens.
 */
package com.dorvanor.cheb.mami;

/**
 * Track prepare task.
 * 
 */
final class Audio106384TrackPrepareTask implements Runnable {

	final Audio106384 player;
	final AudioItem item;
	final AudioResult callback;

	Audio106384TrackPrepareTask(Audio106384 player, AudioItem item, AudioResult callback) {
		this.player = player;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public final void run() {
		// 3: track info request dialog
		player.removeDialog(3);
		// The request dialog (3) is removed before preparing, and the details dialog (2) opens
		// only after the track info is stored.
		player.updateTrackInfo(item, callback);

		player.scrollPosition = 0;

		// store dialog status, 2: details dialog
		player.detailsDialogShown = true;
		player.showDialog(2);

		// html check of the item's URI; the result is not used
		player.hasNewHtml(item.getUri());
	}
}
