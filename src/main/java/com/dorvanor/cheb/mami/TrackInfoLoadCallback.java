/*
 * Receives the tags loaded for an item and opens the track-info dialog (dialog 2). It removes
 * dialog 3, clears the metadata task, takes title and description from the item, and takes artist,
 * album and genre from the tags, storing genre as the label. It then resets the scroll and clears
 * the pending item.
 */
package com.dorvanor.cheb.mami;

final class TrackInfoLoadCallback implements TrackTagsCallback {
	final Audio106394 activity;
	final AudioItem item;
		
	TrackInfoLoadCallback(Audio106394 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackTags info) {
		activity.removeDialog(3);

		Audio106394.clearMetadataTask(activity);

		activity.infoTitle = item.getTitle();

		String artist = "";
		String album = "";
		String label = "";
		// A null result still opens the dialog, with artist, album and label left empty.
		if(info != null) {
			artist = info.getArtist();
			album = info.getAlbum();
			label = info.getGenre();
		} else {
			artist = "";
			album = "";
			label = "";
		}
		
		activity.infoArtist = artist;
		activity.infoAlbum = album;
		activity.infoLabel = label;
		activity.infoComment = "";
		activity.infoDescription = item.getDescription();

		Audio106394.resetTrackInfoScroll(activity);

		activity.showingTrackInfo = true;
		Audio106394.clearTrackInfoItem(activity);
		activity.showDialog(2);
	}
};
