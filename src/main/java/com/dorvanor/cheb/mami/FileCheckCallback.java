/*
 * Holds what deleteItem needs after the background delete, and acts on the result once it arrives
 * on the UI thread.
 */
package com.dorvanor.cheb.mami;

/**
 * Ends AudioCacheService.deleteItem for a file that existed: once deleted, the entry is marked not
 * cached and READY, as for a file already gone, and DELETED is broadcast; otherwise ERROR.
 */
final class FileCheckCallback {
    final AudioCacheService service;
    final String uri;
    final String path;

    FileCheckCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    final void onChecked(boolean deleted) {
        if (deleted) {
            // The entry loses its cached mark first and is then set READY, the same order used for
            // a file already gone.
            service.setCached(uri, false);
            service.setState(uri, CacheState.READY);
            service.broadcastDeleted(uri, path);
        } else {
            // A failed delete leaves the cached mark and the state untouched and only reports the
            // error.
            service.broadcastErrorMessage(uri, "Could not delete " + path);
        }
    }
}
