/*
 * Holds per-uri cache entries in a HashMap and serves them through the PlaylistLoader methods.
 * Reading an unknown uri gives CacheItem.empty() without storing anything, while every setter goes
 * through entry(), which creates the entry on first write. State writes pass through setState,
 * which tells the single listener about real changes. Parcelling writes the entry count followed
 * by one fixed-order record per entry, and the private Parcel constructor reads them back in that
 * order.
 */
package com.dorvanor.cheb.mami;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map, keyed by item uri. Every method is synchronized because the cache tasks
 * call it from their worker threads. Setting anything on an unknown uri creates its entry. It is
 * Parcelable so it can travel in the AUDIO_CACHE extra and be stored by AudioCacheSaver; the
 * listener is not parcelled.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Only one listener is kept: setting another replaces it, and null turns reporting off.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        // Reads records in exactly the order writeToParcel writes them: uri, cached flag as an
        // int, state name, path, then progress.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String uri = in.readString();
            CacheItem item = new CacheItem();
            item.cached = in.readInt() != 0;
            // valueOf throws IllegalArgumentException for a name that CacheState does not have.
            item.state = CacheState.valueOf(in.readString());
            item.path = in.readString();
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }

    /**
     * Called only from synchronized methods, so the get-then-put needs no lock of its own.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public final synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The app's folder on external storage.
     */
    @Override
    public final String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dorvanor.cheb.mami/cache").getPath();
    }

    @Override
    public final String createPath(String uri) {
        // Joins the cache folder with getFileName(uri), so each uri always maps to the same file.
        return new File(getCacheDirectory(), getFileName(uri)).getPath();
    }

    /**
     * The hash of the uri keeps names unique; the last path segment, with anything but letters,
     * digits, '.', '-' and '_' replaced by '_', keeps the extension. For example
     * "http://host/a b.mp3" gives the hash in hex, then "_a_b.mp3".
     */
    @Override
    public final String getFileName(String uri) {
        String name = uri;
        // The query string is dropped first. "a.mp3?x=1" and "a.mp3?x=2" therefore share the name
        // part, but the hash is taken over the full uri, so their prefixes still differ.
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        // For a uri ending in '/', the name part is empty and the result is just the hash followed
        // by an underscore.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // hashCode can be negative; toHexString then prints the two's-complement bits as eight hex
        // digits, never with a minus sign.
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    @Override
    public final synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri returns CacheItem.empty() and is not added, so hasItem stays false for
        // it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final synchronized CacheState getState(String uri) {
        // getState, getPath and isCached all read through getItem, so an unknown uri gives the
        // empty item's values.
        return getItem(uri).state;
    }

    @Override
    public final synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public final synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public final synchronized void setCached(String uri, boolean value) {
        entry(uri).cached = value;
    }

    @Override
    public final synchronized void setState(String uri, CacheState state) {
        // Only a real change is reported: the screens answer the report by running their cache
        // task, which sets the states again.
        boolean changed = entry(uri).state != state;
        entry(uri).state = state;
        // The listener runs inside this object's lock, on the caller's thread.
        if (listener != null && changed)
            listener.onStateChanged(uri, state);
    }

    @Override
    public final synchronized void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public final synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public final synchronized void updateItem(String uri, int progress, CacheState state) {
        // Progress is written directly but the state goes through setState, so only a state change
        // is reported; an update that changes only progress is silent.
        entry(uri).progress = progress;
        setState(uri, state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // HashMap iteration order is unspecified, so equal maps may parcel to different bytes; the
        // reader does not depend on entry order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeInt(item.cached ? 1 : 0);
            // state.name() requires every entry to hold a non-null state, while a null path is
            // written as a null string.
            out.writeString(item.state.name());
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * The Parcelable mechanism looks up this CREATOR field to rebuild the map, both for
     * getParcelableExtra and in AudioCacheLoader.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
