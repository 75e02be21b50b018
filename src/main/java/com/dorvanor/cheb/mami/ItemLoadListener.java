/*
 * Hands a loaded result for one item back to the activity through deliverTrackInfo. On error codes
 * -1 or -3 it records the failing path in failedPath, and ignores other codes.
 */
package com.dorvanor.cheb.mami;

final class ItemLoadListener implements DownloadListener {
	final Audio106394 activity;
	final AudioItem item;
	
	ItemLoadListener(Audio106394 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioResult info) {
		Audio106394.deliverTrackInfo(activity, item, info);
	}

	@Override
	public final void onError(String filePath, int errorType) {
		switch (errorType) {
			case -1:
				activity.failedPath = filePath;
				break;
			case -3:
				activity.failedPath = filePath;
				break;
			default:
				break;
		}
	}
};
