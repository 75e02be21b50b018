/*
 * Background pass over the player's playlist that brings each item's cache-service entry in line
 * with the current cache settings and playback. doInBackground reads the player's playlist,
 * cacheService and audioService. It clears cached flags, starts queued downloads, resets stray
 * PLAYING or STREAMING marks to STOPPED and stamps the current item's state. It then returns a
 * Boolean. onPostExecute uses that Boolean on the UI thread to decide whether the list adapter is
 * told to redraw.
 */
package com.dorvanor.cheb.mami;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Updates cache status for all items.
 * 
 */
final class Audio106382CacheRefreshTask extends AsyncTask<Object, Void, Object> {

	/**
	 * Must be set before execute; doInBackground reads it without a null check.
	 */
	Audio106382 player;

	/**
	 * Doing nothing here means cache-service writes made before the cancel stay in effect and no
	 * list refresh follows.
	 */
	@Override
	protected final void onCancelled() {
		// NOP
	}

	/**
	 * Runs off the UI thread and returns whether any cache entry changed, so onPostExecute knows
	 * to refresh the list. Both loops stop early once cancelled.
	 */
	@Override
	protected final Boolean doInBackground(Object... arg0) {
		// Becomes true on any write to the cache service below; if it stays false, onPostExecute
		// skips the adapter refresh.
		boolean update = false;

		// guard
		if (player.playlist == null || player.cacheService == null) {
			// Missing playlist or cache service yields false, so nothing is written and no refresh
			// happens.
			return new Boolean(update);
		}

		// -- cache states
		// - music/cache settings
		boolean cacheWifi = CacheSettings.isCacheEnabled();
		// Both settings are read once per run, so a change made during the loop only counts on the
		// next run.
		boolean cacheMobile = CacheSettings.isCellularAllowed();

		// - current playlist, index
		if (player.audioService != null) {
			// isCurrentItem is only acted on together with isActivePlaylist, so items in a
			// playlist the service is not playing are never marked current.
			boolean isActivePlaylist = player.playlist
					.isSameAs(player.audioService.getPlaylist());
			AudioItem currentItem = isActivePlaylist ? player.audioService
					.getCurrentItem() : AudioItem.empty();

			// - update for all items
			int len = player.playlist.size();
			// Cancellation is checked before each item, so a cancel takes effect between items and
			// keeps the changes already made.
			for (int i = 0; i < len && !isCancelled(); i++) {
				AudioItem item = player.playlist.getItem(i);
				if (item == null) {
					continue;
				}

				// item specifics
				String uri = item.getUri();
				// Items without a cache entry skip the cache-state block but can still get the
				// current-item state set further down.
				boolean isCurrentItem = item.isSameItem(currentItem);

				// - cache status
				if (player.cacheService.hasItem(uri)) {
					final CacheItem cacheItem = player.cacheService
							.getItem(uri);
					if (cacheItem.isCached()) {
						boolean shouldDelete = false;
						// With Wi-Fi caching off, or when isCached is false, the entry is
						// marked uncached.
						if (cacheWifi && player.isCached(uri)) {
							shouldDelete = true;
						}
						// shouldDelete true keeps the cached flag as is; only when it stays false
						// is the cache service written and update set.
						if (!shouldDelete) {
							player.cacheService.setCached(uri,
									false);
							update = true;
						}
					}

					CacheState state = cacheItem.getState();
					// Queued items start downloading only with mobile caching on, and only when
					// cacheable and incomplete.
					if (cacheMobile && state == CacheState.QUEUED) {
						if (item.isDownloadable()
								&& !item.getTrackType().isLiveStream()) {
							player.cacheService
									.startDownload(item.getUri(),
											false,
											false);
						}
					} else if (state == CacheState.PLAYING
							|| state == CacheState.STREAMING) {
						// restore state
						if (!isCurrentItem || !isActivePlaylist) {
							// Playing or streaming marks on any item other than the current item
							// of the active playlist go back to STOPPED.
							player.cacheService.setState(uri,
									CacheState.STOPPED);
							update = true;
						}
					}
				}

				// - state of the current item in the active playlist
				if (isActivePlaylist && isCurrentItem) {
					// set status
					if (player.audioService.isPlaying()) {
						// The current item becomes STREAMING, PLAYING or PAUSED. When neither
						// playing nor paused, it keeps its earlier state.
						if (player.audioService.isStreaming()) {
							// isStreaming is consulted only while isPlaying is true, so a
							// streaming flag without playback never produces STREAMING.
							player.cacheService.setState(uri,
									CacheState.STREAMING);
							update = true;
						} else {
							player.cacheService.setState(uri,
									CacheState.PLAYING);
							update = true;
						}
					} else if (player.audioService.isPaused()) {
						// Paused is checked only when not playing, so playing wins if the service
						// reports both.
						player.cacheService.setState(uri,
								CacheState.PAUSED);
						update = true;
					}
				}
			}
		} else {
			// Without the audio service, only cached flags are checked and playback states are
			// left alone.
			int len = player.playlist.size();
			// Same cancel check, null skip and cached-flag rule as the first loop, with no
			// download starts or state changes.
			for (int i = 0; i < len && !isCancelled(); i++) {
				final AudioItem item = player.playlist.getItem(i);
				if (item == null) {
					continue;
				}

				// item specifics
				final String uri = item.getUri();

				// get cache status
				if (player.cacheService.hasItem(uri)) {
					final CacheItem cacheItem = player.cacheService
							.getItem(uri);
					if (cacheItem.isCached()) {
						boolean shouldDelete = false;
						if (cacheWifi
								&& player.isCached(uri)) {
							shouldDelete = true;
						}
						if (!shouldDelete) {
							player.cacheService.setCached(uri,
									false);
							update = true;
						}
					}
				}
			}
		}

		// return status
		return new Boolean(update);
	}

	/**
	 * Runs on the UI thread, where the adapter may be touched; result is always the Boolean built
	 * by doInBackground, so the cast holds.
	 */
	@Override
	protected final void onPostExecute(Object result) {
		// No refresh when cancelled or when nothing changed.
		boolean updateNeeded = ((Boolean) result);
		if (!isCancelled() && updateNeeded) {
			// notify listview of change
			BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			// With no adapter the change is not announced.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
