/*
 * Walks the activity's playlist in the background and brings each item's cache record in line with
 * the cache settings and the player, then refreshes the list on the UI thread if anything changed.
 * When an audio service is bound, it clears cached flags, starts queued downloads, stops items
 * that are no longer current, and marks the current item as streaming, playing or paused. Without
 * a service, only cached flags are cleared. The loop stops early when the task is cancelled, and
 * any changes already made stay in place.
 */
package com.dorvanor.cheb.mami;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTask extends AsyncTask
{
    /**
     * Must be set before execute; doInBackground reads it without a null check.
     */
    Audio106395 activity;

    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean changed;
        if(activity.playlist != null && activity.audioCacheService != null)
        {
            // If this setting is off, every item's cached flag is cleared. If it is on, an item
            // keeps its flag only while Audio106395.isCached confirms it.
            boolean wifiOnly = CacheSettings.isCacheEnabled();
            boolean cellularAllowed = CacheSettings.isCellularAllowed();
            if(activity.audioService != null)
            {
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // The current item is only taken from the service when the service is on this same
                // playlist; otherwise isCurrent compares against AudioItem.empty().
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                changed = false;
                // Checking isCancelled on each pass lets a cancel stop the loop between items.
                for(int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if(audioItem != null)
                    {
                        String key = audioItem.getUri();
                        boolean isCurrent = audioItem.isSameItem(currentItem);
                        if(activity.audioCacheService.hasItem(key))
                        {
                            // The entry is used without a null check, so hasItem must say that
                            // an entry exists.
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if(cacheItem.isCached() && !(wifiOnly && Audio106395.isCached(activity, key)))
                            {
                                activity.audioCacheService.setCached(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // A queued item is only sent to startDownload when cellular use is
                            // allowed, and this does not set changed. Because of the else, a
                            // queued item is never stopped here.
                            if(cellularAllowed && state == CacheState.QUEUED)
                            {
                                if(audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                                    activity.audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else
                            if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                activity.audioCacheService.setState(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // For the current item, changed is set on every run while it is playing or
                        // paused, even if the state was already right, so the list is refreshed
                        // each time.
                        if(samePlaylist && isCurrent)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(key, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.audioCacheService.setState(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without an audio service, no playback state can be known, so only the cached
                // flags are checked.
                int size = activity.playlist.size();
                changed = false;
                for(int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if(audioItem != null)
                    {
                        String key = audioItem.getUri();
                        if(activity.audioCacheService.hasItem(key) && activity.audioCacheService.getItem(key).isCached() && !(wifiOnly && Audio106395.isCached(activity, key)))
                        {
                            activity.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            if(activity.playlist != null)
            {
            }
            changed = false;
        }
        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        // A cancelled task, or a pass with no changes, leaves the list untouched. The list adapter
        // must be a BaseAdapter for the cast below to work.
        if(!isCancelled() && result.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
