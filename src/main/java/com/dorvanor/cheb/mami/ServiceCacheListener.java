/*
 * Installed as the cache map's listener; each state change becomes a broadcast by
 * AudioCacheService, with the uri and state unchanged.
 */
package com.dorvanor.cheb.mami;

/**
 * Passes every state change of the service's cache map on as a STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStateChanged(String uri, CacheState state) {
        service.broadcastStatus(uri, state);
    }
}
