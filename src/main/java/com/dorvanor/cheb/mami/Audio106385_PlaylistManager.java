/*
 * Keeps one Playlist in a static field and loads, expands or saves it as LOAD, EXPAND and SAVE
 * intents arrive, handling them in turn on the IntentService worker thread and broadcasting each
 * result. Progress is tracked as a PlaylistStatus held both in a volatile field and in a private
 * SharedPreferences file, which the static helpers read so any ContextWrapper can ask what the
 * service is doing. LOAD makes the playlist it reads current, EXPAND replaces the current playlist
 * with one built from it and from string-array resources and can save that, and SAVE writes the
 * current playlist. CANCEL is handled in onStartCommand ahead of the queue: it sets a flag,
 * cancels the storage or expander in use and stops the service.
 */
package com.dorvanor.cheb.mami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the {@link Playlist} instance
 * associated with the app code.
 *
 * @see IntentService
 */
public class Audio106385_PlaylistManager extends IntentService {

	/** The playlist currently associated with the app's code. */
	private static Playlist currentPlaylist;
	
	/** The storage object used by this service. */
	private volatile PlaylistStorage storage;
	/** The expander object used by this service. */
	private volatile PlaylistExpander expander;
	
	/** The status of service operation (mutually exclusive). */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * If set to <code>true</code> when stopping the service,
	 * forces cancellation of all ongoing operations.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Accessor to {@link #currentPlaylist}.
	 * 
	 * @return the playlist currently associated with the app's code
	 */
	static Playlist getCurrentPlaylist() {
		// Shared by every instance and caller because it is static; it is null until a LOAD or
		// EXPAND succeeds or setCurrentPlaylist assigns it.
		return currentPlaylist;
	}

	public Audio106385_PlaylistManager() {
		// IntentService takes this name for its worker thread.
		super("Audio106385_PlaylistManager");
	}
	
	/**
	 * The new storage object is stored in the field so a CANCEL or onDestroy can cancel it while
	 * loading; the return value is non-null only after a successful load of a file within the age
	 * limit, and null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loaded = null;
		
		storage = new PlaylistStorage();
		if (storage != null) {
			try {
				// Captured before load, so age counts from the start of loading; a file modified
				// meanwhile yields a negative age, which is rejected as stale unless the max age
				// is non-positive.
				long now = System.currentTimeMillis();
				
				storage.load(this, filename);
				// A failed load sets ERROR_LOADING and a cancelled one no status here; both return
				// null.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// With the default limit of 86400000 ms, a file modified two hours earlier has
					// age 7200000 and is FRESH, while one modified 30 hours earlier has age
					// 108000000 and is STALE.
					long age = now - storage.lastModified;
					// a non-positive max age accepts a playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						loaded = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);					
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before its superclass IOException, so a missing file is reported as
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	
	/**
	 * Looks at the stored preference, not the field, so no reference to the service is needed;
	 * with nothing stored it gives UNKNOWN, and valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.dorvanor.cheb.mami.Audio106385.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a missing or empty filename leads to ERROR_SAVING and an error broadcast;
	 * a successful write leads to SAVED and a PLAYLIST_SAVED broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// onDestroy does not cancel storage while the status is SAVING, so setting it here
		// protects a write in progress from being cut off by destruction.
		setStatus(PlaylistStatus.SAVING);
		storage = new PlaylistStorage(playlist);
		if (storage == null) return;
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, then commit stores the name synchronously, so a getStatus call after
	 * this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.dorvanor.cheb.mami.Audio106385.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so it must be set before calling; the filename and playlist ID
	 * extras appear only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.ERROR");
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

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Storage is cancelled by assigning its state and the expander by calling cancel, each
        // only while pending or running.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
			// cancel any ongoing storage operations
			storage.state = TaskState.CANCELLED;				
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			// cancel any ongoing expansions
			expander.cancel();
		}
        super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
				// Absent the extra, files up to one day old (24 × 60 × 60 × 1000 ms) are accepted.
				final long maxAge = intent.getLongExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !("".equals(filename))) {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// A cancellation seen after loading overrides the result, so even a loaded
					// playlist is dropped and CANCELLED_LOADING is reported.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Made current before broadcasting so receivers that call
							// getCurrentPlaylist get it; the status remains FRESH as set by
							// loadPlaylist.
							Audio106385_PlaylistManager.setCurrentPlaylist(loaded);
							
							broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}						
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if ("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand = Audio106385_PlaylistManager.getCurrentPlaylist();
				if (toExpand != null) {
					String serverId = toExpand.getId();
					Playlist expanded = null;
					// Resource IDs of the string arrays read below; each falls back to 0 when its
					// extra is missing.
					final int resFiles = intent.getIntExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resTitles = intent.getIntExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resDescriptions = intent.getIntExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resTrackTypes = intent.getIntExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameAfterExpansion = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
					// True only when the flag is set and the filename is not empty; a null
					// filename passes this test and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filenameAfterExpansion) && intent.getBooleanExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If CANCEL came in before this point, nothing is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.getId());
						return;
					} else if (toExpand != null) {
						Resources res = this.getResources();				
						if (res != null) {
							// Held in the field so CANCEL or onDestroy can interrupt the build;
							// the result takes the current playlist's ID, folder, load mode, play
							// order, repeat mode and activity class name, plus tracks from the
							// four arrays.
							expander = new PlaylistExpander(toExpand.getId(), toExpand.getFolder());
							if (expander != null) {
								String[] files = res.getStringArray(resFiles);
								String[] titles = res.getStringArray(resTitles);
								String[] descriptions = res.getStringArray(resDescriptions);
								String[] trackTypes = res.getStringArray(resTrackTypes);
								expanded = expander.setLoadMode(toExpand.getLoadMode()).setPlayOrder(toExpand.getPlayOrder())
												.setRepeatMode(toExpand.getRepeatMode()).setActivityClassName(toExpand.getActivityClassName())
												.withTracks(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}					
					// A cancelled expander takes precedence over a built playlist, as with
					// loading.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, serverId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// This broadcast identifies the playlist by ID, not by filename.
							Audio106385_PlaylistManager.setCurrentPlaylist(expanded);
							
							broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
							sendBroadcast(broadcastIntent);
						}						
						// Happens on the same thread after the EXPANDED broadcast, so the status
						// then goes to SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filenameAfterExpansion);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, serverId);	
					}					
				} else {
					// No current playlist exists, so the error carries neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}
			} else if ("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist toSave = Audio106385_PlaylistManager.getCurrentPlaylist();
				String filenameAfterSaving = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
				// Saves the playlist that is current when this intent is handled, not when it was
				// sent.
				savePlaylist(toSave, filenameAfterSaving);
			} else if ("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Called on the main thread before the intent joins the queue, so CANCEL takes effect even
    	// while the worker is busy with an earlier intent.
    	if (intent != null && "com.dorvanor.cheb.mami.Audio106385.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    		if (storage != null) {
				// cancel any ongoing storage operations
				storage.state = TaskState.CANCELLED;				
			}
			if (expander != null) {
				// cancel any ongoing expansions
				expander.cancel();
			}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
