/*
 * Opens the track-info dialog (dialog 2) for an item without fetched tags. It first removes dialog
 * 3 and clears the pending metadata task and item. It then sets the item's title and description,
 * leaves artist, album, label and comment empty, and resets the scroll.
 */
package com.dorvanor.cheb.mami;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio106394 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio106394 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Audio106394.clearMetadataTask(activity);
		Audio106394.clearTrackInfoItem(activity);

		activity.infoTitle = item.getTitle();

		String artist = "";
		String album = "";
		String label = "";
		
		activity.infoArtist = artist;
		activity.infoAlbum = album;
		activity.infoLabel = label;
		activity.infoComment = "";
		activity.infoDescription = item.getDescription();

		Audio106394.resetTrackInfoScroll(activity);

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
};
