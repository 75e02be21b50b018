package com.dorvanor.cheb.mami;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio106387CacheRefreshTask extends AsyncTask {
    /**
     * Must be set before execute(); doInBackground reads it without a null check.
     */
    Audio106387 activity;

    // Syncs the cache state of every playlist item; returns whether anything changed
    @Override
    protected final Object doInBackground(Object aobj[]) {
        boolean flag;
        // Without a playlist or a bound cache service nothing is touched and false is returned.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean flag1 = CacheSettings.isCacheEnabled();
            boolean flag3 = CacheSettings.isCellularAllowed();
            if (activity.audioService != null) {
                boolean flag2 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem audioitem2;
                // The current item is compared only when the service's playlist is contained here;
                // otherwise AudioItem.empty() stands in.
                if (flag2)
                    audioitem2 = activity.audioService.getCurrentItem();
                else
                    audioitem2 = AudioItem.empty();
                int i = activity.playlist.size();
                flag = false;
                // Checked per item, so a cancel stops midway and keeps changes already made.
                for (int j = 0; j < i && !isCancelled(); j++) {
                    AudioItem audioitem = activity.playlist.getItem(j);
                    if (audioitem == null)
                        continue;
                    String s = audioitem.getUri();
                    boolean flag4 = audioitem.isSameItem(audioitem2);
                    if (activity.audioCacheService.hasItem(s)) {
                        CacheItem cacheitem = activity.audioCacheService.getItem(s);
                        // Cached items are unpinned unless caching is enabled and the item is
                        // protected.
                        if (cacheitem.isCached() && (!flag1 || !activity.isCached(s))) {
                            activity.audioCacheService.setCached(s, false);
                            flag = true;
                        }
                        CacheState cachestate = cacheitem.getState();
                        // Starting a download does not set flag, so it alone doesn't refresh the
                        // list.
                        if (flag3 && cachestate == CacheState.QUEUED) {
                            if (audioitem.isDownloadable() && !audioitem.getTrackType().isLiveStream())
                                activity.audioCacheService.startDownload(audioitem.getUri(), false, false);
                        } else if (cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                            if (!flag2 || !flag4) {
                                // A PLAYING or STREAMING mark on anything but the service's
                                // current item is reset to STOPPED.
                                flag = true;
                                activity.audioCacheService.setState(s, CacheState.STOPPED);
                            }
                    }
                    // The current item's state mirrors the service; when neither playing nor
                    // paused it is left as is.
                    if (flag2 && flag4)
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                flag = true;
                                activity.audioCacheService.setState(s, CacheState.STREAMING);
                            } else {
                                flag = true;
                                activity.audioCacheService.setState(s, CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            flag = true;
                            activity.audioCacheService.setState(s, CacheState.PAUSED);
                        }
                }
            } else {
                // With no playback service only the unpin step runs.
                int k = activity.playlist.size();
                flag = false;
                for (int l = 0; l < k && !isCancelled(); l++) {
                    AudioItem audioitem1 = activity.playlist.getItem(l);
                    if (audioitem1 == null)
                        continue;
                    String s = audioitem1.getUri();
                    if (!activity.audioCacheService.hasItem(s))
                        continue;
                    CacheItem cacheitem1 = activity.audioCacheService.getItem(s);
                    if (!cacheitem1.isCached() || flag1 && activity.isCached(s))
                        continue;
                    activity.audioCacheService.setCached(s, false);
                    flag = true;
                }
            }
        } else {
            if (activity.playlist != null) {
            }
            flag = false;
        }
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean boolean1 = (Boolean) obj;
        // A cancelled task, or one with no changes, leaves the adapter alone.
        if (!isCancelled() && boolean1.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter) activity.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
