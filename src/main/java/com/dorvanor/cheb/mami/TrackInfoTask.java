/*
 * Runs on an AsyncTask to bring each playlist entry's CacheItem in line with the files on disk,
 * the cache settings and the player service's state. doInBackground returns a Boolean, and
 * onPostExecute unboxes it and refreshes the list only when something changed. The activity field
 * must be set before execute, because the background work dereferences it without a null check.
 * The cache service is written from the background thread, while the adapter refresh happens on
 * the UI thread.
 */
package com.dorvanor.cheb.mami;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache entries with the playlist off the UI thread and returns whether any entry
 * changed. It reads no track info, whatever its name says.
 */
final class TrackInfoTask extends AsyncTask
{
    /**
     * Every access reads playlist, cacheService and audioService through this reference again, so
     * a run sees any change the activity makes to them meanwhile.
     */
    Audio106396 activity;

    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean changed;
        // With no playlist or no cache service there is nothing to reconcile, and the result is
        // false.
        if(activity.playlist != null && activity.cacheService != null)
        {
            // Settings are read once per run, so changes made mid-run apply from the next run.
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean downloadAllowed = CacheSettings.isCellularAllowed();
            if(activity.audioService != null)
            {
                // When the service holds another playlist, currentItem is empty and every playing
                // or streaming entry here is stopped.
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                changed = false;
                // isCancelled is checked per item, so a cancel stops the loop between entries.
                for(int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if(audioItem != null)
                    {
                        // The item's URI is the cache key for every lookup and update below.
                        String key = audioItem.getUri();
                        boolean isCurrent = audioItem.isSameItem(currentItem);
                        if(activity.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A cached flag is cleared unless caching is enabled and the file
                            // exists.
                            if(cacheItem.isCached() && !(cachingEnabled && activity.isCached(key)))
                            {
                                activity.cacheService.setCached(key, false);
                                changed = true;
                            }
                            // The state is read before any update below, so the current-item block
                            // can overwrite what was decided here.
                            CacheState state = cacheItem.getState();
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream. Starting a download
                            // does not set changed.
                            if(downloadAllowed && state == CacheState.QUEUED)
                            {
                                // Entries that fail this check stay QUEUED and are checked again
                                // the next time the task runs.
                                if(audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                                    activity.cacheService.startDownload(key, false, false);
                            } else
                            if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // This runs when downloads are not allowed or the state is not
                                // QUEUED. For example, row 2 left PLAYING after the service moved
                                // to row 4 becomes STOPPED. While the service holds another
                                // playlist, every PLAYING or STREAMING entry here is stopped.
                                activity.cacheService.setState(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is written even without a cache entry.
                        if(samePlaylist && isCurrent)
                        {
                            // Playing is checked before paused. A current item that is neither,
                            // such as a stopped one, keeps the state it had, because the stop
                            // branch above skipped it as current.
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    // changed is set even when the state was already STREAMING or
                                    // PLAYING, so every run while something plays reports a change
                                    // and refreshes the adapter.
                                    activity.cacheService.setState(key, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.cacheService.setState(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // With no player service, only cached flags are cleared and no states change.
                int size = activity.playlist.size();
                changed = false;
                for(int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if(audioItem != null)
                    {
                        String key = audioItem.getUri();
                        if(activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).isCached() && !(cachingEnabled && activity.isCached(key)))
                        {
                            activity.cacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        // The raw AsyncTask passes results as Object, so the flag is boxed here and cast back in
        // onPostExecute.
        return Boolean.valueOf(changed);
    }

    /**
     * The adapter is refreshed only after an uncancelled run that changed something.
     */
    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        if(!isCancelled() && result.booleanValue())
        {
            // notifyDataSetChanged is a BaseAdapter method, so the adapter is cast. When there is
            // no adapter, the refresh is skipped.
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
