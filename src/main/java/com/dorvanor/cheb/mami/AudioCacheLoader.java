/*
 * IntentService worker that turns a stored cache file back into an AudioCacheMap on its own
 * background thread and answers with a broadcast. The file is read whole into memory, unmarshalled
 * into a Parcel and rebuilt by AudioCacheMap.CREATOR, mirroring how AudioCacheSaver wrote it.
 */
package com.dorvanor.cheb.mami;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map AudioCacheSaver wrote to the private file FILENAME and broadcasts LOADED with
 * FILENAME and AUDIO_CACHE. A file that does not exist yet (first run) loads as an empty map; a
 * file that cannot be read gives ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
        // The reply starts as ERROR and is switched to LOADED only after parsing succeeds, so any
        // IOException keeps the error action.
        Intent result = new Intent("com.dorvanor.cheb.mami.AudioCacheLoader.broadcast.ERROR");
        Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap cache;
            try {
                FileInputStream in = openFileInput(filename);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    // Copies the file in 8192-byte chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        data.write(buffer, 0, count);
                } finally {
                    // Closes the stream even when a read throws.
                    in.close();
                }
                byte[] bytes = data.toByteArray();
                // The bytes must be a Parcel marshalled on the same platform. setDataPosition(0)
                // rewinds so reading starts at the map's size field.
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            }
            result.setAction("com.dorvanor.cheb.mami.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.dorvanor.cheb.mami.extra.AUDIO_CACHE", cache);
        } catch (IOException e) {
            // ERROR stays the action
        } finally {
            // The pooled Parcel goes back in every case, success or failure.
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed on both LOADED and ERROR so a receiver can match the reply to its
        // request.
        result.putExtra("com.dorvanor.cheb.mami.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
