/*
 * Opens the details dialog for an item without using any tag result, filling the player's detail
 * fields only from the item's title and description. It uses the same fields and dialog ids as
 * Audio106384TrackInfoApplier, but clears trackInfoTask before filling the fields and never reads
 * tags.
 */
package com.dorvanor.cheb.mami;

/**
 * Dialog track info task.
 * 
 */
final class Audio106384TrackInfoFallbackTask implements Runnable {

	final Audio106384 player;
	final AudioItem item;

	Audio106384TrackInfoFallbackTask(Audio106384 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * Builds the details dialog from the item alone, with artist, album, genre and comment empty.
	 * The lookup state is cleared before the fields are filled.
	 */
	@Override
	public final void run() {
		// remove dialog (3: track info request)
		player.removeDialog(3);

		// clear the lookup state
		player.pendingTrack = null;

		player.trackInfoTask = null;

		// get track info
		player.detailTitle = item.getTitle();
		player.detailArtist = "";
		player.detailAlbum = "";
		player.detailGenre = "";
		player.detailComment = "";
		player.detailDescription = item.getDescription();

		// store track info and dialog status
		player.scrollPosition = 0;
		player.detailsDialogShown = true;

		// show dialog (2: details)
		player.showDialog(2);
	}
}
