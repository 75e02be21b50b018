/*
 * Mirrors file downloader progress into the service's cache items and re-publishes it under the
 * cache's own broadcast actions. Every branch first needs a non-empty FROM_URI that the cache
 * already holds, so events for unknown URIs change nothing. DOWNLOADING and DOWNLOADED set the
 * item state and re-broadcast with the target path. DOWNLOADED also marks the item cached and
 * forwards the autoplay flag. CANCELLED only records the state. ERROR records the state and
 * broadcasts an error that carries the downloader's message when there is one. The DOWNLOADING
 * test is a separate if from the rest of the chain, but the actions are distinct strings, so at
 * most one branch runs per intent.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listener for FileDownloader broadcast messages.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Owning service, fixed at construction; its cache is read and updated directly.
     */
    final AudioCacheService service;

    /**
     * Constructs a new FileDownloaderReceiver instance associated with the
     * specified AudioCacheService instance
     *
     * @param service AudioCacheService instance associated with this receiver
     */
    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // FileDownloader DOWNLOADING broadcast handler
        if ("com.dorvanor.cheb.mami.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String uri = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FROM_URI");
            // Both hasItem and setState go through service.cache, not the null-checked service
            // methods.
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                final String path = intent.getStringExtra("com.dorvanor.cheb.mami.extra.TO_PATH");
                // The TO_PATH extra is forwarded as it stands and is not stored in the cache item
                // here; the path was set when startDownload queued the item.
                service.cache.setState(uri, CacheState.DOWNLOADING);
                service.broadcastDownloading(uri, path);
            }
        }

        // FileDownloader DOWNLOADED broadcast handler
        if ("com.dorvanor.cheb.mami.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String uri = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                final String path = intent.getStringExtra("com.dorvanor.cheb.mami.extra.TO_PATH");
                // The cached flag is what deleteItem and startDownload check with isCached.
                // Setting it here makes later requests for this URI find the local file instead of
                // downloading again.
                service.cache.setCached(uri, true);
                service.cache.setState(uri, CacheState.DOWNLOADED);
                // Defaults to false when the downloader omits the extra; the value is passed on
                // unchanged in the DOWNLOADED broadcast.
                final boolean autoplay = intent.getBooleanExtra(
                        "com.dorvanor.cheb.mami.extra.AUTOPLAY",
                        false);
                service.broadcastDownloaded(uri, path, autoplay);
            }
            // FileDownloader CANCELLED broadcast handler
        } else if ("com.dorvanor.cheb.mami.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                // A cancelled download sends no broadcast of its own from here; only the item
                // state changes.
                service.cache.setState(uri, CacheState.CANCELLED);
            }
            // FileDownloader ERROR broadcast handler
        } else if ("com.dorvanor.cheb.mami.FileDownloader.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                service.cache.setState(uri, CacheState.ERROR);
                final String file_error = intent.getStringExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE");
                // A non-empty message goes out through broadcastErrorFile, which puts it in the
                // FILE extra. Otherwise a generic error is sent with FILE set to "".
                if (file_error != null && file_error.length() > 0) {
                    service.broadcastErrorFile(file_error);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
