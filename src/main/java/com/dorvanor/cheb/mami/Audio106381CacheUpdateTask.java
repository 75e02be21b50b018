/*
 * An AsyncTask that walks the activity's playlist off the UI thread and corrects each item's entry
 * in the cache service. It clears cached flags that no longer match the files on disk, starts
 * queued downloads, and keeps playing or streaming marks only on the audio service's current item.
 * It reads the activity's playlist, cacheService and audioService fields directly, so it shares
 * them with the UI thread while it runs. doInBackground returns a Boolean that onPostExecute uses
 * to decide whether to redraw the list.
 */
package com.dorvanor.cheb.mami;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache states of the playlist's items in line with the player and the cached files.
 */
final class Audio106381CacheUpdateTask extends AsyncTask<Object, Void, Object> {
    /**
     * Must be set before execute; doInBackground reads it without a null check.
     */
    Audio106381 activity;

    /**
     * Cancelling needs no cleanup: AsyncTask calls this instead of onPostExecute, so the list is
     * left as it is.
     */
    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs off the UI thread and returns whether any cache entry changed, so onPostExecute knows
     * to refresh the list. Both loops stop early once cancelled.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        boolean update = false;
        // Without a playlist or a bound cache service nothing is touched.
        if (this.activity.playlist == null || this.activity.cacheService == null) {
            return Boolean.valueOf(update);
        }
        // Both settings are read once per run, so a change made during the walk takes effect on
        // the next run.
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean cellularAllowed = CacheSettings.isCellularAllowed();
        if (this.activity.audioService != null) {
            // isCurrentItem is only acted on together with isActivePlaylist, so items in a
            // playlist the service is not playing are never marked current.
            boolean isActivePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
            AudioItem currentItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
            int size = this.activity.playlist.size();
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.getItem(i);
                // A null entry skips only that position; the walk goes on.
                if (item == null) {
                    continue;
                }
                String uri = item.getUri();
                boolean isCurrentItem = item.isSameItem(currentItem);
                if (this.activity.cacheService.hasItem(uri)) {
                    CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                    // With caching off, or when the cached file is gone, the entry is marked
                    // uncached.
                    if (cacheItem.isCached() && !(cachingEnabled && this.activity.isCached(uri))) {
                        // Example: with caching enabled and the file present, the flag stays. With
                        // caching disabled, the flag is cleared even though the file still exists.
                        this.activity.cacheService.setCached(uri, false);
                        update = true;
                    }
                    CacheState state = cacheItem.getState();
                    // Queued items start downloading only when cellular downloads are allowed,
                    // and only when downloadable and not a live stream. Starting a download does
                    // not set update.
                    if (cellularAllowed && state == CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                            this.activity.cacheService.startDownload(uri, false, false);
                        }
                    } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                            && (!isCurrentItem || !isActivePlaylist)) {
                        // Playing or streaming marks on any item other than the current item of
                        // the active playlist go back to STOPPED.
                        this.activity.cacheService.setState(uri, CacheState.STOPPED);
                        update = true;
                    }
                }
                // The current item becomes STREAMING, PLAYING or PAUSED. When neither playing nor
                // paused, it keeps its earlier state.
                if (isActivePlaylist && isCurrentItem) {
                    // Streaming is checked only inside the playing branch, so a paused stream is
                    // marked PAUSED, not STREAMING.
                    if (this.activity.audioService.isPlaying()) {
                        if (this.activity.audioService.isStreaming()) {
                            this.activity.cacheService.setState(uri, CacheState.STREAMING);
                        } else {
                            this.activity.cacheService.setState(uri, CacheState.PLAYING);
                        }
                        update = true;
                    } else if (this.activity.audioService.isPaused()) {
                        this.activity.cacheService.setState(uri, CacheState.PAUSED);
                        update = true;
                    }
                }
            }
        } else {
            // Without the audio service, only cached flags are checked and playback states are
            // left alone.
            int size = this.activity.playlist.size();
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }
                String uri = item.getUri();
                if (this.activity.cacheService.hasItem(uri)
                        && this.activity.cacheService.getItem(uri).isCached()
                        && !(cachingEnabled && this.activity.isCached(uri))) {
                    this.activity.cacheService.setCached(uri, false);
                    update = true;
                }
            }
        }
        return Boolean.valueOf(update);
    }

    /**
     * The list is redrawn only after an uncancelled run that changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground always returns a Boolean, never null, so the cast and unboxing hold.
        if (!isCancelled() && ((Boolean) result).booleanValue()) {
            // The cast requires the list adapter to be a BaseAdapter. A null adapter skips the
            // redraw.
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
