/*
 * Runs a background pass that aligns the cache service's per-item marks for the activity's
 * playlist with the current settings and playback. doInBackground walks every item: it unpins
 * entries no longer allowed to stay, starts queued downloads when streaming is allowed, resets
 * stale PLAYING or STREAMING marks and copies the playback service's state onto the current item.
 * It then returns whether any mark changed. onPostExecute runs on the UI thread and refreshes the
 * list adapter only when something changed. The raw AsyncTask carries that Boolean as a plain
 * Object between the two methods.
 */
package com.dorvanor.cheb.mami;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * One instance runs once; the activity field is assigned by the caller, and every read of playlist
 * and the services goes through it.
 */
final class Audio106398CacheRefreshTask extends AsyncTask {
    /**
     * Must be set before execute(); doInBackground reads it without a null check.
     */
    Audio106398 activity;

    // Syncs the cache state of every playlist item; returns whether anything changed
    @Override
    protected final Object doInBackground(Object params[]) {
        boolean changed;
        // Without a playlist or a bound cache service nothing is touched and false is returned.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Both settings are read once per pass, so a change made while the loop runs takes
            // effect on the next run.
            boolean cachingAllowed = CacheSettings.isCacheEnabled();
            boolean streamingAllowed = CacheSettings.isCellularAllowed();
            if (activity.audioService != null) {
                // isSameAs decides whether the playback service is playing this very playlist;
                // when it is not, no item here is treated as current.
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                // The current item is compared only when the service's playlist is contained here;
                // otherwise AudioItem.empty() stands in.
                if (isCurrentPlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                // The size is read once; items are then fetched by index and null ones are
                // skipped.
                int i = activity.playlist.size();
                changed = false;
                // Checked per item, so a cancel stops midway and keeps changes already made.
                for (int j = 0; j < i && !isCancelled(); j++) {
                    AudioItem item = activity.playlist.getItem(j);
                    if (item == null)
                        continue;
                    // The uri is the cache key for every service call below.
                    String url = item.getUri();
                    // Against AudioItem.empty() this is false for every item, because the empty
                    // item only matches itself.
                    boolean isCurrentItem = item.isSameItem(currentItem);
                    // Items the cache service does not know skip the unpin and reset steps, but
                    // they can still get the current-item state set below.
                    if (activity.audioCacheService.hasItem(url)) {
                        // hasItem was checked first, so this is the stored entry rather than
                        // CacheItem.empty().
                        CacheItem cachedItem = activity.audioCacheService.getItem(url);
                        // Cached items are unpinned unless caching is enabled and the item is
                        // protected.
                        if (cachedItem.isCached() && (!cachingAllowed || !activity.isCached(url))) {
                            activity.audioCacheService.setCached(url, false);
                            changed = true;
                        }
                        CacheState cacheState = cachedItem.getState();
                        // Starting a download does not set changed, so it alone doesn't refresh the
                        // list.
                        if (streamingAllowed && cacheState == CacheState.QUEUED) {
                            // Only URL items that are not live streams are downloaded; a QUEUED
                            // asset or live stream keeps its QUEUED mark.
                            if (item.isDownloadable() && !item.getTrackType().isLiveStream())
                                activity.audioCacheService.startDownload(item.getUri(), false, false);
                        } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                            if (!isCurrentPlaylist || !isCurrentItem) {
                                // A PLAYING or STREAMING mark on anything but the service's
                                // current item is reset to STOPPED.
                                changed = true;
                                activity.audioCacheService.setState(url, CacheState.STOPPED);
                            }
                    }
                    // The current item's state mirrors the service; when neither playing nor
                    // paused it is left as is.
                    if (isCurrentPlaylist && isCurrentItem)
                        if (activity.audioService.isPlaying()) {
                            // Example: playing this item over the network marks it STREAMING,
                            // playing a local file marks it PLAYING, and a paused service marks it
                            // PAUSED.
                            if (activity.audioService.isStreaming()) {
                                // changed is set even when the mark already had this value, so
                                // every pass ends with an adapter refresh while this item plays or
                                // is paused.
                                changed = true;
                                activity.audioCacheService.setState(url, CacheState.STREAMING);
                            } else {
                                changed = true;
                                activity.audioCacheService.setState(url, CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            changed = true;
                            activity.audioCacheService.setState(url, CacheState.PAUSED);
                        }
                }
            } else {
                // With no playback service only the unpin step runs.
                int k = activity.playlist.size();
                changed = false;
                for (int l = 0; l < k && !isCancelled(); l++) {
                    AudioItem item = activity.playlist.getItem(l);
                    if (item == null)
                        continue;
                    String url = item.getUri();
                    if (!activity.audioCacheService.hasItem(url))
                        continue;
                    CacheItem cachedItem = activity.audioCacheService.getItem(url);
                    // Applies the same rule as the first loop: the pin stays only when caching is
                    // enabled and activity.isCached(url) holds.
                    if (!cachedItem.isCached() || cachingAllowed && activity.isCached(url))
                        continue;
                    activity.audioCacheService.setCached(url, false);
                    changed = true;
                }
            }
        } else {
            if (activity.playlist != null) {
            }
            changed = false;
        }
        // This Boolean reaches onPostExecute as the task's Object result.
        return new Boolean(changed);
    }

    /**
     * A cancelled task gets this empty onCancelled instead of onPostExecute, so the list is not
     * refreshed.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled task, or one with no changes, leaves the adapter alone.
        if (!isCancelled() && changed.booleanValue()) {
            // The cast requires the list adapter to be a BaseAdapter; notifyDataSetChanged makes
            // the list redraw with the new marks.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
