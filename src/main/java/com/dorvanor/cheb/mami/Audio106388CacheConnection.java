/*
 * Binds the activity to the audio cache service: on connect it unwraps the binder, marks the
 * activity bound and selects this activity's own cache file; on disconnect it clears both fields.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio106388CacheConnection implements ServiceConnection {
    final Audio106388 activity;

    Audio106388CacheConnection(Audio106388 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name,
            IBinder service) {
        // The binder is cast to ServiceBinder, so this connection must only be bound to a service
        // returning that binder type, or a ClassCastException follows.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                .getService();
        activity.cacheBound = true;
        // Runs after the field is set; the file name is tied to this activity, so its cache data
        // stays apart from the other activity's file.
        activity.audioCacheService
                .selectCacheFile("Audio106388_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        activity.audioCacheService = null;
    }
}
