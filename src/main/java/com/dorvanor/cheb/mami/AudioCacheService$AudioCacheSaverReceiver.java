/*
 * Handles the reply to a background cache save and then carries out any cache-file switch that was
 * waiting on it. A reply counts only when its filename equals the service's savingFile. SAVED,
 * CANCELLED and ERROR each re-broadcast the outcome and clear the saving state. Each then starts
 * loading pendingFile if one is set, whether or not the save succeeded. This is the second half of
 * AudioCacheService.selectCacheFile, which records the new file as pending and saves the current
 * file first.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listener for AudioCacheSaver broadcast messages.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Owning service, fixed at construction; its saving and pending fields are changed here.
     */
    final AudioCacheService service;

    /**
     * Constructs a new AudioCacheSaverReceiver instance associated with the
     * specified AudioCacheService instance
     *
     * @param service AudioCacheService instance associated with this receiver
     */
    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvanor.cheb.mami.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
            // Replies naming any file other than the one being saved, including a null name, are
            // ignored.
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                // Clearing savingFile lets saveCache accept this filename again.
                service.savingFile = "";
                // Example: with "a.dat" active, selectCacheFile("b.dat") sets pendingFile to
                // "b.dat" and saves "a.dat". When SAVED for "a.dat" arrives here, loading of
                // "b.dat" starts.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    // loadCache already clears pendingFile when it starts that load. This also
                    // clears it when loadCache declines, for example because that name is already
                    // loading.
                    service.pendingFile = "";
                }
            }
        } else if ("com.dorvanor.cheb.mami.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                // The switch still goes ahead after a cancelled save, so changes not yet written
                // to the old file are not retried.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.dorvanor.cheb.mami.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                // Same hand-off after a failed save.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
