/*
 * Android service, both bound and started, that owns the audio cache map and works through three
 * helper services: a saver, a loader and a file downloader. It sends them start intents and
 * receives their replies through the three receiver classes registered in onCreate. Its
 * PlaylistLoader methods forward to the current map and fall back to neutral defaults once the map
 * is null after onDestroy. Switching cache files happens in order: selectCacheFile records
 * pendingFile and saves the current file, and the saver receiver starts the load when that save
 * ends. loadingFile and savingFile name the job in flight so only that job's reply is accepted.
 * Commands arrive as onStartCommand actions, and results leave as AudioCache.broadcast intents.
 */
package com.dorvanor.cheb.mami;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PlaylistLoader {
    private final Handler handler;
    /**
     * Name of the file whose contents are in cache. It stays "" until a load completes, and the
     * loader receiver sets it on LOADED.
     */
    String cacheFile;
    /**
     * True from loadCache until the loader receiver handles a matching reply.
     */
    boolean loading;
    boolean saving;
    CacheListener listener;
    /**
     * The live map. The loader receiver replaces it and onDestroy sets it to null, which is why
     * every delegate checks for null. It must be an AudioCacheMap for the casts in saveCache and
     * the receivers.
     */
    PlaylistLoader cache;
    /**
     * Filename sent to the loader and not yet answered, or "" when idle.
     */
    String loadingFile;
    /**
     * Filename sent to the saver and not yet answered, or "" when idle.
     */
    String savingFile;
    /**
     * File chosen by selectCacheFile that will be loaded once the running save replies, or "" when
     * none is waiting.
     */
    String pendingFile;
    /**
     * The receivers are null until onCreate registers them and again after onDestroy unregisters
     * them.
     */
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Constructs a new AudioCacheService instance
     */
    public AudioCacheService() {
        // cacheFile and pendingFile start as "" so their length and equals checks work before any
        // load; loadingFile and savingFile are set in onCreate.
        cacheFile = "";
        pendingFile = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final String getCacheDirectory() {
        // Each PlaylistLoader method forwards to cache. While cache is null, queries return "",
        // false, CacheItem.empty() or CacheState.NONE, and setters do nothing.
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final String createPath(String uri) {
        return cache != null ? cache.createPath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final CacheState getState(String uri) {
        return cache != null ? cache.getState(uri) : CacheState.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final void setCached(String uri, boolean value) {
        if (cache != null)
            cache.setCached(uri, value);
    }

    @Override
    public final void setState(String uri, CacheState state) {
        if (cache != null)
            cache.setState(uri, state);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null)
            cache.setPath(uri, path);
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void updateItem(String uri, int progress, CacheState state) {
        if (cache != null)
            cache.updateItem(uri, progress, state);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind for clients that bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Makes sure the listener below goes onto a map held by this service and not onto the
        // shared AudioCacheMap.EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Routes item changes in the map back through this service.
        cache.setListener(new ServiceCacheListener(this));

        // The null checks register each receiver at most once per instance.
        if (downloaderReceiver == null) {
            // create intent filter
            IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvanor.cheb.mami.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvanor.cheb.mami.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvanor.cheb.mami.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver and register
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }

        }

        if (saverReceiver == null) {
            // create intent filter
            IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvanor.cheb.mami.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvanor.cheb.mami.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver and register
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Saving state is reset only when the receiver is newly registered.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // create intent filter
            IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvanor.cheb.mami.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvanor.cheb.mami.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver and register
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 and later registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // if file downloader receiver not null, unregister and null-out
        if (downloaderReceiver != null) {
            // All receivers are unregistered before the final save below, so the saver's reply to
            // that save is not handled by this instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // if file saver receiver not null, unregister and null-out
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFile is cleared before saveCache, so the final save goes ahead even if a save
            // of the same file was still running.
            savingFile = "";
        }

        // if file loader receiver not null, unregister and null-out
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // save current cache file
        saveCache(cacheFile);

        // if audio cache map is not null, remove listener and null-out
        if (cache != null) {
            // Detaches the listener so the map no longer reports changes to this destroyed
            // service.
            cache.setListener(null);
        }
        cache = null;
    }

    private void saveCache(String filename) {
        // Skipped for an empty name, no map, or a name already being saved. The whole map travels
        // in the saver intent, and savingFile marks the job whose reply the saver receiver will
        // accept.
        if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            saver.putExtra("com.dorvanor.cheb.mami.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saver.putExtra("com.dorvanor.cheb.mami.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(saver);
        }
    }

    final void loadCache(String filename) {
        // Only the name goes to the loader; the map comes back in the LOADED reply. Asking again
        // for the name already loading is ignored. A different name replaces loadingFile, so any
        // reply to the earlier request is then dropped.
        if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.dorvanor.cheb.mami.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(loader);

            // clear pending file link
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Example: with cacheFile "" the file loads at once. With "a.dat" loaded, selecting "b.dat"
     * sets pendingFile and saves "a.dat", and the saver receiver loads "b.dat" afterwards.
     * Selecting "a.dat" again clears pendingFile, which cancels a switch still waiting. If "a.dat"
     * is already being saved, saveCache does nothing, but the newest pendingFile is still loaded
     * when that save replies. cacheFile changes only on LOADED, so during the first load another
     * selection also goes straight to loadCache.
     */
    public final void selectCacheFile(final String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (this.cacheFile == null || this.cacheFile.length() == 0) {
                loadCache(cacheFile);
            } else if (!cacheFile.equals(this.cacheFile)) {
                pendingFile = cacheFile;
                saveCache(this.cacheFile);
            } else {
                pendingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START and SET_ITEM are accepted but have no effect beyond starting the service.
        if (action.equals("com.dorvanor.cheb.mami.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.dorvanor.cheb.mami.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below does the same.
            if (filename == null || filename.length() == 0)
                filename = "com.dorvanor.cheb.mami_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.dorvanor.cheb.mami.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.dorvanor.cheb.mami_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.dorvanor.cheb.mami.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FROM_URI");
            final boolean overwriteExisting = intent.getBooleanExtra("com.dorvanor.cheb.mami.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", false);
            startDownload(uri, overwriteExisting, autoplay);
        } else if (action.equals("com.dorvanor.cheb.mami.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service to redeliver these
        // commands if it is killed.
        return START_NOT_STICKY;
    }

    public final boolean deleteItem(final String uri) {
        // Returns true whenever the checks pass: non-empty uri, storage available and item cached.
        // The actual file removal happens later in FileCheckTask, with FileCheckCallback holding
        // the uri and path. If the file is already gone, the item is reset at once to not cached
        // and READY. An empty path changes nothing but still returns true.
        boolean success = false;
        if (cache != null && uri != null && uri.length() > 0
                && CacheSettings.isStorageAvailable() && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileCheckTask task = new FileCheckTask(new FileCheckCallback(this, uri, path));
                    task.execute(path);
                } else {
                    cache.setCached(uri, false);
                    cache.setState(uri, CacheState.READY);
                }
            }
            success = true;
        }
        return success;
    }

    public final void cancelDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            // Only a DOWNLOADING item causes a CANCEL request to FileDownloader. QUEUED and every
            // other state make this a no-op.
            CacheState state = cache.getState(uri);

            if (state != CacheState.QUEUED) {
                if (state == CacheState.DOWNLOADING) {
                    // Create Intent to cancel the running download
                    Intent cancel = new Intent(
                            "com.dorvanor.cheb.mami.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    // put the url in the Intent which will be cancelled
                    cancel.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", uri);
                    // send cancel request to the file downloader service
                    startService(cancel);
                }
            }

        }
    }

    public final boolean startDownload(final String uri, final boolean overwriteExisting, final boolean autoplay) {
        // Unless overwriteExisting is set, a cached item whose file still exists is reported with
        // ALREADY_IN_CACHE and returns true without downloading. A cached item whose file is
        // missing is downloaded again. Otherwise, if storage is available, the item is marked
        // QUEUED, its path is derived and stored, and FileDownloader is started. The method
        // returns false for no map, an empty uri or unavailable storage.
        boolean success = false;
        if (cache != null && uri != null && uri.length() > 0) {

            // first check for overwrite
            if (!overwriteExisting && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    // update status to READY
                    cache.setState(uri, CacheState.READY);

                    // broadcast already in cache message
                    Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", uri);
                    alreadyInCache.putExtra("com.dorvanor.cheb.mami.extra.TO_PATH", path);
                    alreadyInCache.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", autoplay);
                    sendBroadcast(alreadyInCache);

                    return true;
                }
            }

            // then check that storage is available
            if (CacheSettings.isStorageAvailable()) {
                // update status to QUEUED
                cache.setState(uri, CacheState.QUEUED);

                // create cache directories as necessary
                File dir = new File(cache.getCacheDirectory());
                dir.mkdirs();

                // determine path from uri
                String path = cache.createPath(uri);

                // set path in cache item
                cache.setPath(uri, path);

                // setup FileDownloader Intent
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", uri);
                download.putExtra("com.dorvanor.cheb.mami.extra.TO_PATH", cache.getPath(uri));
                // The downloader is asked for audio content and is given text/html as a MIME type
                // it must not accept.
                download.putExtra("com.dorvanor.cheb.mami.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", autoplay);
                download.putExtra("com.dorvanor.cheb.mami.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<String>(1);
                unacceptables.add("text/html");
                download.putStringArrayListExtra("com.dorvanor.cheb.mami.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(download);

                success = true;
            }

        }
        return success;
    }

    /**
     * The broadcast methods below re-publish helper outcomes under the cache's own
     * AudioCache.broadcast actions, each with CATEGORY_DEFAULT and the relevant extras.
     */
    final void broadcastDownloading(final String uri, final String path) {
        // Broadcast download[ing] message
        Intent dl = new Intent();
        dl.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADING");
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        dl.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", uri);
        dl.putExtra("com.dorvanor.cheb.mami.extra.TO_PATH", path);
        sendBroadcast(dl);
    }

    final void broadcastDownloaded(final String uri, final String path, final boolean autoplay) {
        // Broadcast download[ed] message
        Intent dl = new Intent();
        dl.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADED");
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        dl.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", uri);
        dl.putExtra("com.dorvanor.cheb.mami.extra.TO_PATH", path);
        dl.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", autoplay);
        sendBroadcast(dl);
    }

    /**
     * broadcastError, broadcastErrorFile and broadcastErrorMessage share the ERROR action. They
     * differ only in what goes into FILE ("", the given text, or the url) and whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastError() {
        // Broadcast error message
        Intent e = new Intent();
        e.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.ERROR");
        e.addCategory(Intent.CATEGORY_DEFAULT);
        e.putExtra("com.dorvanor.cheb.mami.extra.FILE", "");
        sendBroadcast(e);
    }

    final void broadcastErrorFile(final String filePath) {
        // Broadcast error message
        Intent e = new Intent();
        e.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.ERROR");
        e.addCategory(Intent.CATEGORY_DEFAULT);
        e.putExtra("com.dorvanor.cheb.mami.extra.FILE", filePath);
        sendBroadcast(e);
    }

    final void broadcastErrorMessage(final String url, final String message) {
        // Broadcast error message
        Intent e = new Intent();
        e.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.ERROR");
        e.addCategory(Intent.CATEGORY_DEFAULT);
        e.putExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE", message);
        e.putExtra("com.dorvanor.cheb.mami.extra.FILE", url);
        sendBroadcast(e);
    }

    final void broadcastDeleted(final String uri, final String path) {
        // Broadcast deleted message
        Intent del = new Intent();
        del.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DELETED");
        del.addCategory(Intent.CATEGORY_DEFAULT);
        del.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", uri);
        del.putExtra("com.dorvanor.cheb.mami.extra.TO_PATH", path);
        sendBroadcast(del);
    }

    final void broadcastSaved(final String filename) {
        Intent saved = new Intent();
        saved.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.dorvanor.cheb.mami.extra.FILENAME", filename);
        sendBroadcast(saved);
    }

    final void broadcastLoaded(final String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.dorvanor.cheb.mami.extra.FILENAME", filename);
        sendBroadcast(loaded);
    }

    final void broadcastCancelled(final String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.dorvanor.cheb.mami.extra.FILENAME", filename);
        sendBroadcast(cancelled);
    }

    final void broadcastStatus(final String uri, final CacheState status) {
        Intent dl = new Intent();
        dl.setAction("com.dorvanor.cheb.mami.AudioCache.broadcast.STATUS_CHANGE");
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name string, so receivers must map it back to a
        // CacheState.
        dl.putExtra("com.dorvanor.cheb.mami.extra.STATUS", status.name());
        dl.putExtra("com.dorvanor.cheb.mami.extra.FILE", uri);
        sendBroadcast(dl);
    }
}
