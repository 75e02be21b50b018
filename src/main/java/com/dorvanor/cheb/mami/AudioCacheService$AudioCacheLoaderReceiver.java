/*
 * Applies the outcome of a background cache load to the owning AudioCacheService. Each reply
 * carries a filename and is acted on only when it matches the service's loadingFile, so a reply
 * for an older or replaced load request does nothing. LOADED installs the map that came in the
 * intent as the new cache, wires a listener onto it and re-broadcasts. CANCELLED and ERROR only
 * re-broadcast. All three then return the service to the not-loading state.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Owning service, fixed at construction; its package-private load fields are read and written
     * directly here.
     */
    final AudioCacheService service;

    /**
     * Constructs a new AudioCacheLoaderReceiver instance associated with the
     * specified AudioCacheService instance
     *
     * @param service AudioCacheService instance associated with this receiver
     */
    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvanor.cheb.mami.AudioCacheLoader.broadcast.LOADED".equals(action)) {   // LOADED
            final String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
            // A null filename extra never matches. Once a load finishes, loadingFile is "", so a
            // duplicate reply for the same file is also dropped.
            if (filename != null && filename.equals(service.loadingFile)) {
                service.cacheFile = filename;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.dorvanor.cheb.mami.extra.AUDIO_CACHE");
                // If the file just loaded was also waiting as pendingFile, clearing it stops the
                // saver receiver from loading it a second time when a save completes.
                if (filename.equals(service.pendingFile))
                    service.pendingFile = "";
                service.cache.setListener(new ServiceCacheListener(service));
                service.broadcastLoaded(filename);
                // Resetting loadingFile to "" lets loadCache accept this same name again later.
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.dorvanor.cheb.mami.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {   // CANCELLED
            final String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.dorvanor.cheb.mami.AudioCacheLoader.broadcast.ERROR".equals(action)) {   // ERROR
            final String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
