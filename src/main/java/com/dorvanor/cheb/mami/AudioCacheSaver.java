/*
 * IntentService counterpart to AudioCacheLoader, running on its worker thread. It parcels the map,
 * writes the marshalled bytes in a single write and reports the outcome by broadcast.
 */
package com.dorvanor.cheb.mami;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, parcelled, to the private file FILENAME and broadcasts SAVED, or
 * ERROR when the file cannot be written; both carry FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.dorvanor.cheb.mami.extra.AUDIO_CACHE");
        // The reply starts as ERROR; only a completed write switches it to SAVED.
        Intent result = new Intent("com.dorvanor.cheb.mami.AudioCacheSaver.broadcast.ERROR");
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any existing file of that name, so the last save wins.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                // Closes the stream even when the write throws.
                out.close();
            }
            result.setAction("com.dorvanor.cheb.mami.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            // ERROR stays the action
        } finally {
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorvanor.cheb.mami.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
