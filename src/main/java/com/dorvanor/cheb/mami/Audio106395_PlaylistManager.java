/*
 * Loads, expands and saves a playlist on an IntentService worker thread, choosing the work from
 * the intent action. A load reads a playlist file, and an expand builds a new playlist from the
 * current one plus tracks from string-array resources. A save writes the current playlist to a
 * file. Each result goes out as a broadcast, and a static field holds the process-wide current
 * playlist, which a successful load or expand replaces before its broadcast. Every step records a
 * status both in an instance field and in private shared preferences, so the static query methods
 * can report progress to any component. A CANCEL intent is caught on the main thread in
 * onStartCommand, which flags the worker's storage and expander objects so the running request
 * ends as cancelled.
 */
package com.dorvanor.cheb.mami;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class Audio106395_PlaylistManager extends IntentService {


    /**
     * Last status set by this instance. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so setStatus must run before either. It is volatile because onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so every instance of this class in the process shares it and it outlives the
     * service. EXPAND and SAVE act on whatever the last LOAD, EXPAND or setCurrentPlaylist left
     * here, and a null value makes both report an error.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the storage object of the most recent load or save, so that onStartCommand and
     * onDestroy can mark it cancelled from the main thread while the worker is still inside load
     * or save.
     */
    private volatile PlaylistStorage playlistFile;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;


    public Audio106395_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio106395_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }


    /**
     * Returns the playlist only when the read was neither cancelled nor failed and the file is no
     * older than maxAge. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING
     * (also when read reports a failure), or with the status unchanged when read reports a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        long now;
        long lastModified;
        long age;


        playlistFile = new PlaylistStorage();

        if (playlistFile != null) {

            // FileNotFoundException extends IOException, so the first handler takes a missing file
            // (NOT_FOUND) and the second takes every other I/O error (ERROR_LOADING). Swapping the
            // handlers would not compile.
            try {
                now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancel without a failure leaves the status at LOADING. onHandleIntent then
                // sees isCancelled and records CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {

                    // do not return playlist if load operation was cancelled or failed
                    if (playlistFile.hasFailed()) {

                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {

                    // check for a stale playlist file
                    lastModified = playlistFile.lastModified;
                    // Example: now 1,000,000 and lastModified 900,000 give an age of 100,000 ms,
                    // which is fresh under the default maxAge of 86,400,000. A lastModified later
                    // than now gives a negative age, and that counts as stale.
                    age = now - lastModified;

                    // A maxAge of zero or less turns the age check off. With maxAge 60,000 and an
                    // age of 90,000, the status becomes STALE and null is returned without reading
                    // the playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // the playlist is still fresh enough
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {

                // the playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }


        return playlist;
    }


    /**
     * Reads the status last written by setStatus from any instance, or UNKNOWN when nothing is
     * stored. valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
     * constant breaks reading a value stored under the old name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The name and the key must match those in setStatus, or this will always return UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.dorvanor.cheb.mami.Audio106395.PlaylistManager", MODE_PRIVATE);

        // The contains test lets an empty store return UNKNOWN without calling valueOf.
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Replaces the playlist that EXPAND and SAVE act on. No status is recorded and no broadcast is
     * sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {

        Intent broadcastIntent;


        // A null playlist, a null filename or an empty filename skips the save and falls to the
        // failure tail. That tail records ERROR_SAVING and broadcasts an error that carries the
        // filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {

            // no save operation

        } else {

            // Set again even after SAVE has set it, because EXPAND calls this method right after
            // recording EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so a CANCEL can reach it. onDestroy leaves it alone while
            // the status is SAVING.
            playlistFile = new PlaylistStorage(playlist);

            if (playlistFile != null) {

                try {

                    // keeps the IOException handler below reachable
                    if (false) {
                        throw (IOException) null;
                    }

                    // An IOException from save goes to the handler below, which prints it and
                    // falls through to ERROR_SAVING.
                    playlistFile.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // broadcast success
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    // Returning here skips the failure tail at the end of the method.
                    return;

                } catch (IOException e) {

                    e.printStackTrace();
                }
            } else {

                return;
            }
        }


        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void setStatus(PlaylistStatus status) {

        SharedPreferences preferences;
        SharedPreferences.Editor editor;


        // The field is set first so that a broadcastError right after this call carries the new
        // status.
        this.status = status;

        preferences = getSharedPreferences(
                "com.dorvanor.cheb.mami.Audio106395.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {

            editor = preferences.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value. Its boolean result is not checked.
                editor.commit();
            }
        }


    }


    /**
     * Receivers must treat FILENAME and PLAYLIST_ID as optional, since each is added only when
     * non-null. Example: an expand with no current playlist calls broadcastError(null, null), and
     * the intent then holds only STATUS.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }


    /**
     * These checks read the persisted status rather than the instance field, so any component with
     * a ContextWrapper can use them without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {

        super.onCreate();
    }


    @Override
    public void onDestroy() {

        // A save in progress is never cancelled here and is left to finish. A pending or running
        // load is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {

            // cancel the running file operation
            playlistFile.state = TaskState.CANCELLED;
        }

        // The expander is cancelled through its own method, whereas the storage object has its
        // state field set.
        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {

            // cancel the expand operation if it is running
            playlistExpander.cancel();
        }


        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist sourcePlaylist;
        Playlist expandedPlaylist;
        Resources resources;
        String oldPlaylist;
        String action;
        String filename;
        long maxAge;
        boolean saveAfterExpanding;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        Intent broadcastIntent;


        if (intent != null) {

            action = intent.getAction();

            // A null or unknown action matches no branch and does nothing.
            if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is recorded before the filename check so status queries see the request
                // start. The branches below replace it.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours. A caller can pass 0 or a negative
                // value to accept a file of any age.
                maxAge = intent.getLongExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // This is checked after loadPlaylist returns, so a CANCEL that arrives during
                    // the read wins even when a playlist was read. playlistExpander may still hold
                    // the object from an earlier EXPAND on this instance.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {

                        // We were cancelled while the PlaylistStorage object
                        // was doing IO, or the PlaylistExpander object was
                        // expanding a playlist.

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (playlist != null) {

                            if (playlist != null) {

                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is set before sendBroadcast so that a
                                // receiver calling getCurrentPlaylist gets the loaded playlist.
                                setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(
                                        "com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }

                        } else {

                            // Playlist is missing, stale or could not be read.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell the cases apart.
                            broadcastIntent.putExtra(
                                    "com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra(
                                    "com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Reading the static field once into a local keeps the source fixed even if
                // setCurrentPlaylist runs on another thread during the expansion.
                sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {

                    // The id is captured before expansion so the cancel and error broadcasts below
                    // name the source playlist.
                    oldPlaylist = sourcePlaylist.getId();

                    // Every resource id defaults to 0, which names no resource. getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so callers
                    // must send all four.
                    filesResId = intent.getIntExtra(
                            "com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                            "com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            "com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A missing filename
                    // is null and passes this test. Example: with a null filename and the flag
                    // true, the expansion succeeds and is broadcast, and then savePlaylist records
                    // ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(
                            "com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel flagged before expansion starts returns early with
                    // CANCELLED_EXPANDING, and no expander is built.
                    if (cancelled) {

                        // report that expanding of the playlist could not proceed
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        expandedPlaylist = null;
                        return;

                    } else if (sourcePlaylist == null) {

                        // Expanding failed because current playlist does not exist.
                        expandedPlaylist = null;

                    } else if ((resources = getResources()) == null) {

                        // Expanding failed because of problems with the Resources object
                        expandedPlaylist = null;

                    } else if ((playlistExpander = new PlaylistExpander(
                            sourcePlaylist.getId(), sourcePlaylist.getFolder())) != null) {

                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        // Copies load mode, play order, repeat mode and activity class name from
                        // the source, then adds tracks from the four arrays. A null result is
                        // reported below as ERROR_EXPANDING.
                        expandedPlaylist = playlistExpander.
                                setLoadMode(sourcePlaylist.getLoadMode()).
                                setPlayOrder(sourcePlaylist.getPlayOrder()).
                                setRepeatMode(sourcePlaylist.getRepeatMode()).
                                setActivityClassName(sourcePlaylist.getActivityClassName()).
                                withTracks(files, titles, descriptions, trackTypes).
                                build();

                    } else {

                        expandedPlaylist = null;
                    }

                    // Cancellation is checked before the result, so a cancel during the build
                    // reports CANCELLED_EXPANDING even if a playlist came back, and the current
                    // playlist is left unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        // the PlaylistExpander object was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist);

                    } else if (expandedPlaylist == null) {

                        // the current playlist is still unexpanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            // broadcast success
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so that receivers reading
                            // getCurrentPlaylist see the expanded playlist, not the source.
                            setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(
                                    "com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }


                        // The save runs only after EXPANDED has been recorded and broadcast, so
                        // the status then moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }

                } else {

                    // there is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.action.SAVE".equals(action)) {

                // Recorded here so status queries see SAVING even when savePlaylist fails its
                // argument check at once.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds. With no current playlist, the request
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.action.CANCEL".equals(action)) {


            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;


        if (intent != null) {

            action = intent.getAction();

            // CANCEL is handled here, on the main thread, before IntentService queues the intent.
            // onHandleIntent takes requests one at a time, so it would see the cancel only after
            // the running request had ended.
            if ("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.action.CANCEL".equals(action)) {

                // The worker is not interrupted. It checks these flags after its load and expand
                // steps return.
                cancelled = true;

                if (playlistFile != null) {

                    // cancel any running file operation
                    playlistFile.state = TaskState.CANCELLED;
                }

                if (playlistExpander != null) {

                    // if we are currently expanding a playlist, then cancel
                    // the operation
                    playlistExpander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to IntentService, which queues it for
        // onHandleIntent. There CANCEL matches a branch that does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }


}
