/*
 * An AsyncTask whose background pass walks the activity's current playlist and writes cache flags
 * and play states into the cache service. Its UI-thread callback redraws the list only when that
 * pass reports a change. It reads currentPlaylist, cacheService and audioService straight from the
 * activity on each use. When the player is bound it takes one branch that also corrects play
 * states; without the player it takes a lighter branch that only clears stale cached marks.
 */
package com.dorvanor.cheb.mami;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist's items in line with the player and the cached files.
final class Audio106394CacheRefreshTask extends AsyncTask {
	/**
	 * Must be assigned before execute, because doInBackground dereferences it with no null check.
	 */
	Audio106394 activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		// Runs off the UI thread and reports whether any cache entry changed. Without a playlist
		// or cache service it returns false untouched.
		boolean changed = false;

		if (activity.currentPlaylist != null && activity.cacheService != null) {
			// Both settings are read once, so all items in the pass see the same values.
			boolean cachingAllowed = CacheSettings.isCacheEnabled();
			boolean streamingAllowed = CacheSettings.isCellularAllowed();
			if (activity.audioService != null) {
				boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
				// When the player holds another playlist, an empty item is used so nothing here
				// matches it.
				AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

				// The size is read once, so items added during the pass are not visited.
				int size = activity.currentPlaylist.size();
				for (int i = 0; i < size; i++) {
					// A cancel ends the loop early, and changes made so far are still returned.
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.currentPlaylist.getItem(i);
					if (item != null) {
						String url = item.getUri();
						boolean isCurrentItem = item.isSameItem(currentItem);

						// Items unknown to the cache service skip this block, but can still get a
						// play state from the step below.
						if (activity.cacheService.hasItem(url)) {
							CacheItem cachedItem = activity.cacheService.getItem(url);
							if (cachedItem.isCached()) {
								// With caching disallowed the file is not checked and the entry
								// loses its cached mark.
								final boolean fileExists = cachingAllowed
										&& Audio106394.isCached(activity, url);
								if (!fileExists) {
									// The cached file is gone, so the entry no longer counts as cached
									activity.cacheService.setCached(url, false);
									changed = true;
								}
							}

							CacheState cacheState = cachedItem.getState();

							// Example: a QUEUED, downloadable, non-live item with streaming
							// allowed starts a download. That call leaves changed untouched, so on
							// its own it causes no redraw.
							if (streamingAllowed
									&& cacheState == CacheState.QUEUED) {
								// Caching starts only for cacheable items from a non-local source.
								if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
									activity.cacheService.startDownload(item.getUri(), false, false);
								}

							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
								// Items the player is not on cannot stay playing or streaming.
								activity.cacheService.setState(url, CacheState.STOPPED);
								changed = true;
							}
						}

						// This comes last, so the player's current state overrides the resets
						// above.
						if (isCurrentPlaylist && isCurrentItem) {
							// A playing current item becomes STREAMING or PLAYING, depending on
							// isStreaming, and a paused one becomes PAUSED. A stopped current item
							// keeps whatever the earlier steps left. changed is set even when the
							// state already matched, so any pass with a playing or paused item
							// redraws.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(url, CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setState(url, CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without the player only stale cached marks are cleared; play states stay.
				int size = activity.currentPlaylist.size();
				for (int i = 0; i < size; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.currentPlaylist.getItem(i);
					if (item != null) {
						String url = item.getUri();

						if (activity.cacheService.hasItem(url)) {
							CacheItem cachedItem = activity.cacheService.getItem(url);
							if (cachedItem.isCached()) {
								final boolean fileExists = cachingAllowed
										&& Audio106394.isCached(activity, url);
								if (!fileExists) {
									activity.cacheService.setCached(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		} else {
			if (activity.currentPlaylist != null) {
			}
		}

		// Boxed because the raw AsyncTask hands results over as Object.
		return new Boolean(changed);
	}

	@Override
	protected final void onPostExecute(Object result) {
		// The cast relies on doInBackground always returning a Boolean.
		Boolean changed = (Boolean) result;
		// No redraw when cancelled or when nothing changed.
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
