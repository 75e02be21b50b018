package com.dorvanor.cheb.mami;

/**
 * Track info callback.
 * 
 */
final class TrackInfoApplier implements TrackTagsCallback {

	final Audio106383 player;
	final AudioItem item;

	TrackInfoApplier(Audio106383 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * A null trackInfo still opens the details dialog, with artist, album and genre empty.
	 */
	@Override
	public final void onTrackInfo(TrackTags trackInfo) {
		// remove dialog (3: track info request)
		player.removeDialog(3);

		// clear the pending track
		player.pendingTrack = null;

		// get track info
		player.detailTitle = item.getTitle();
		if (trackInfo != null) {
			player.detailArtist = trackInfo.getArtist();
			player.detailAlbum = trackInfo.getAlbum();
			player.detailGenre = trackInfo.getGenre();
		} else {
			player.detailArtist = "";
			player.detailAlbum = "";
			player.detailGenre = "";
		}
		player.detailComment = "";
		player.detailDescription = item.getDescription();

		// store track info and dialog status
		player.scrollPosition = 0;
		// Details are stored and the flag set before the dialog opens; the cancel and click
		// listeners clear the flag.
		player.detailsDialogShown = true;

		// the lookup is over
		player.trackInfoTask = null;

		// show dialog (2: details)
		player.showDialog(2);
	}
}
