/*
 * Holds one uri's cache record: whether its file is cached, its state, its file path and its
 * progress.
 */
package com.dorvanor.cheb.mami;

/**
 * One entry of the audio cache. Written only by AudioCacheMap, under its lock.
 */
public final class CacheItem {
    /**
     * One instance serves every unknown uri, so a write to it would show for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean cached;
    CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    /**
     * The shared entry returned for an unknown uri: not cached, NONE, no path.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    boolean isCached() {
        return cached;
    }

    CacheState getState() {
        return state;
    }
}
