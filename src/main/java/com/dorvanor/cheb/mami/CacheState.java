/*
 * Lists every state a cache entry can hold, from NONE for an unknown uri through download progress
 * to playback.
 */
package com.dorvanor.cheb.mami;

/**
 * State of one cache entry: the download states set by AudioCacheService and its downloader
 * receiver, and the play states set by the cache tasks. Broadcast by name in STATUS_CHANGE.
 */
public enum CacheState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
}
