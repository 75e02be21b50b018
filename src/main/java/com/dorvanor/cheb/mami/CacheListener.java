/*
 * Callback through which each state set on a cache entry reaches an observer, keyed by uri.
 */
package com.dorvanor.cheb.mami;

/**
 * Told by AudioCacheMap about every state set on an entry.
 */
public interface CacheListener {
    void onStateChanged(String uri, CacheState state);
}
