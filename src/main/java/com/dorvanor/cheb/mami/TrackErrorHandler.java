package com.dorvanor.cheb.mami;

/**
 * Track download listener.
 * 
 */
final class TrackErrorHandler implements DownloadListener {

	final Audio106383 player;
	final AudioItem item;

	TrackErrorHandler(Audio106383 player, AudioItem item) {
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
		case -3:
		case -1:
			player.failedPath = path;
			break;
		default:
			break;
		}
	}
}
