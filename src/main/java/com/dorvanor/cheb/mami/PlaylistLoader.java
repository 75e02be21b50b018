/*
 * Each entry is keyed by the item's uri. createPath and getFileName map a uri to its cache file,
 * each setter changes one field, updateItem sets progress and state together, and the listener
 * given to setListener is told of state changes, as ServiceCacheListener shows.
 */
package com.dorvanor.cheb.mami;

/**
 * The audio cache: one entry per item uri, holding whether its file is cached, the file path, a
 * progress value and a CacheState. Implemented by AudioCacheMap, and by AudioCacheService, which
 * forwards every call to its map.
 */
public interface PlaylistLoader {
    void setListener(CacheListener listener);

    String getCacheDirectory();

    String createPath(String uri);

    String getFileName(String uri);

    boolean hasItem(String uri);

    CacheItem getItem(String uri);

    CacheState getState(String uri);

    String getPath(String uri);

    boolean isCached(String uri);

    void setCached(String uri, boolean value);

    void setState(String uri, CacheState state);

    void setPath(String uri, String path);

    void setProgress(String uri, int progress);

    void updateItem(String uri, int progress, CacheState state);
}
