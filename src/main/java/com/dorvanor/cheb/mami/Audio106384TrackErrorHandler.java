/*
 * Receives the download outcome for one item. A finished load is passed to postTrackInfo together
 * with the item, and certain error codes record the failing path in the player's failedPath.
 */
package com.dorvanor.cheb.mami;

/**
 * Track download listener.
 * 
 */
final class Audio106384TrackErrorHandler implements DownloadListener {

	final Audio106384 player;
	final AudioItem item;

	Audio106384TrackErrorHandler(Audio106384 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * Completion results go to postTrackInfo together with the item.
	 */
	@Override
	public final void onLoaded(AudioResult res) {
		player.postTrackInfo(item, res);
	}

	@Override
	public final void onError(String path, int error) {

		// handle failed loading
		switch (error) {
		// Only codes -3 and -1 record failedPath; any other code is ignored.
		case -3:
		case -1:
			player.failedPath = path;
			break;
		// For any other code, failedPath keeps its previous value.
		default:
			break;
		}
	}
}
