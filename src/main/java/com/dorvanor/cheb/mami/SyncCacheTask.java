/*
 * Scans every playlist item on a background thread and corrects its cache-service entry, then
 * refreshes the list adapter if anything changed. Cached flags are cleared when caching is off or
 * the file is missing. With a player service, queued items start downloading when cellular use is
 * allowed. PLAYING or STREAMING marks on items other than the current one become STOPPED, and the
 * current item takes its state from the player. The activity field must be set before execute,
 * since doInBackground dereferences it.
 */
package com.dorvanor.cheb.mami;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist's items in line with the player and the cached files.
final class SyncCacheTask extends AsyncTask {
	Audio106388 activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;

		if (activity.playlist != null && activity.audioCacheService != null) {
			boolean cachingAllowed = CacheSettings.isCacheEnabled();
			boolean streamingAllowed = CacheSettings.isCellularAllowed();
			if (activity.audioService != null) {
				// isCurrentItem is used only together with isCurrentPlaylist, so its value for an
				// item in another playlist never matters.
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

				int size = activity.playlist.size();
				for (int i = 0; i < size; i++) {
					// Checked for each item, so cancel stops the scan early; changes already made
					// stay applied.
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String url = item.getUri();
						boolean isCurrentItem = item.isSameItem(currentItem);

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cachedItem = activity.audioCacheService.getItem(url);
							if (cachedItem.isCached()) {
								// With caching disabled, every cached entry counts as missing and
								// is uncached.
								final boolean fileExists = cachingAllowed && activity.isCached(url);
								if (!fileExists) {
									// The cached file is gone, so the entry no longer counts as cached
									activity.audioCacheService.setCached(url, false);
									changed = true;
								}
							}

							CacheState cacheState = cachedItem.getState();

							// A queued item starts downloading only when cellular use is allowed
							// and it is downloadable and not a live stream. This does not set
							// changed, so it alone does not refresh the adapter.
							if (streamingAllowed
									&& cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
									activity.audioCacheService.startDownload(item.getUri(), false, false);
								}

							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
								activity.audioCacheService.setState(url, CacheState.STOPPED);
								changed = true;
							}
						}

						// Runs after the stale-state check, so the player's state wins for the
						// current item. If the player is neither playing nor paused, the state is
						// left as it is.
						if (isCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								// changed is set whenever the current item is playing or paused,
								// even if the state already matched, so in that case the adapter
								// refreshes on every run.
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(url, CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setState(url, CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a player service, only cached flags are checked and playback states are
				// left untouched.
				int size = activity.playlist.size();
				for (int i = 0; i < size; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String url = item.getUri();

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cachedItem = activity.audioCacheService.getItem(url);
							if (cachedItem.isCached()) {
								final boolean fileExists = cachingAllowed && activity.isCached(url);
								if (!fileExists) {
									activity.audioCacheService.setCached(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		} else {
			if (activity.playlist != null) {
			}
		}

		// Boxed because the untyped AsyncTask passes the result to onPostExecute as an Object.
		return new Boolean(changed);
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// onPostExecute runs on the UI thread, so the adapter can be notified here; a cancelled
		// task skips the refresh.
		if (!isCancelled() && changed) {
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onCancelled() {
	}
}
