/*
 * Static switches the cache checks before it keeps cached marks or starts downloads. Only the
 * storage check reads device state; the other two are fixed to true.
 */
package com.dorvanor.cheb.mami;

import android.os.Environment;

/**
 * Cache settings, read without a Context. There is no settings screen, so caching is always on
 * and a queued download may always start.
 */
final class CacheSettings {
    /**
     * The cache lives on external storage, so it is usable only while that is mounted.
     */
    static boolean isStorageAvailable() {
        // Calling equals on the constant means any other state string, null included, reads as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether cached marks are kept for files that still exist.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether a QUEUED entry may start downloading now.
     */
    static boolean isCellularAllowed() {
        return true;
    }
}
