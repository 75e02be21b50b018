/*
 * LOAD, EXPAND and SAVE intents are handled in arrival order on the worker thread, and each one
 * reads or replaces the shared currentPlaylist. EXPAND and SAVE work on whatever LOAD, EXPAND or
 * setPlaylist last put there. Every step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, which the static getStatus helpers read from other components. Results
 * and failures go out as broadcasts carrying the filename or playlist id, with the status as the
 * reason on failure. CANCEL is acted on twice: at once in onStartCommand, and again when its turn
 * comes in the queue.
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

/* 
 * A service to load, expand and save a Playlist in the background.
 * After loading, expanding or saving is completed, a BROADCAST intent is sent.
 * A copy of the loaded/expanded Playlist instance is kept in a static field.
 */
public class Audio106381_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistExpander 	expander;
	/**
	 * Set by CANCEL in both onStartCommand and onHandleIntent. It is checked before a load result
	 * is published and before an expansion starts.
	 */
	private volatile boolean 			cancelled;
	/**
	 * Each loadPlaylist and savePlaylist call replaces this, so onDestroy and onStartCommand reach
	 * only the latest storage task.
	 */
	private volatile PlaylistStorage 	store;
	/**
	 * Each new service instance starts at UNKNOWN, even when the stored copy holds an older value.
	 * The failure broadcasts send this field, not the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so all instances share it and it stays readable through getPlaylist after the
	 * service stops.
	 */
	private static Playlist 			currentPlaylist;
	
	/**
	 * Returns what the last successful load or expand, or setPlaylist, left. It is null until one
	 * of these has run in this process.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist, or null with the reason left in status: STALE when too old,
	 * NOT_FOUND when the file is missing, ERROR_LOADING on failure. A cancel leaves the status at
	 * LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		store = new PlaylistStorage();
		if (store != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// If the store reports a cancel or an error without throwing, null is returned.
				// An error sets ERROR_LOADING; the caller reports a cancel.
				if (!store.isCancelled() && !store.hasFailed()) {
					final long lastModified = store.lastModified;
					final long age = now - lastModified;
					// A max age of zero or less turns the age check off. A negative age means the
					// file is dated in the future, so it counts as stale. With the default of
					// 86400000 ms (24 hours), a file saved 3,600,000 ms ago is fresh, and one
					// saved 90,000,000 ms ago is stale and gives null.
					if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						Playlist playlist = store.readPlaylist(this);
						// The status is FRESH whatever readPlaylist returns, so a null playlist
						// still reaches the caller's not-loaded broadcast.
						setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Reads the stored status, so it reflects the last setStatus made by any instance, including
	 * one from an earlier run. It returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one setStatus writes.
		SharedPreferences storage = wrapper.getSharedPreferences("com.dorvanor.cheb.mami.Audio106381.PlaylistManager", Context.MODE_PRIVATE);
		if (storage != null && storage.contains("STATUS")) {
			// valueOf would throw if the stored text named no PlaylistStatus constant; setStatus
			// only ever writes constant names.
			status = PlaylistStatus.valueOf(
					storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPAND and SAVE both read currentPlaylist, so a playlist set here is what they work on.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a playlist and a non-empty filename. On success the status goes from SAVING to SAVED,
	 * and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStorage(p);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedBroadcast = new Intent();
					savedBroadcast.setAction("com.dorvanor.cheb.mami.Audio106381.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcast.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", 
							filename);
					sendBroadcast(savedBroadcast);					
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached when the arguments are rejected or the save throws. A null filename is left out
		// of the broadcast.
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated first and then the stored copy, so this instance's broadcasts and other
	 * components' getStatus see the same value.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences storage = getSharedPreferences("com.dorvanor.cheb.mami.Audio106381.PlaylistManager", MODE_PRIVATE);
		if (storage != null) {
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit writes synchronously, so the static getStatus sees the new value from
				// other components as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// An error occurred
		Intent failedBroadcast = new Intent();
		failedBroadcast.setAction("com.dorvanor.cheb.mami.Audio106381.PlaylistManager.broadcast.ERROR");
		failedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		failedBroadcast.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS", status.name());
		// The filename and the playlist id are optional extras: each is added only when non-null,
		// so a receiver must cope with either one missing.
		if (filename != null)
			failedBroadcast.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			failedBroadcast.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		sendBroadcast(failedBroadcast);				
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These read the stored status. If the process dies mid-job, LOADING, SAVING or EXPANDING
	 * stays stored and these keep returning true until a later job writes a new status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * IntentService uses this name for the worker thread it creates.
	 */
	public Audio106381_PlaylistManager() {
		super("Audio106381_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs when the queue empties or after stopSelf from a CANCEL. Any storage task or expander
	 * still pending or running is told to stop.
	 */
	@Override
	public void onDestroy() {
		// if async task is running...
		if (status != PlaylistStatus.SAVING) {		
			// The store is not cancelled while saving, so a write already in progress can finish.
			if (store != null && (store.isPending() || store.isRunning())) {			
				store.state = TaskState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the store.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored; IntentService can deliver null when the service is restarted
		// after its process was killed.
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null, pl = null;
			Resources r;
			if ("com.dorvanor.cheb.mami.Audio106381.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
				// The default is 24 hours. Zero or less loads the file whatever its age.
				long maxAgeMillis = intent.getLongExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);				
					// A cancel during loading discards the result and leaves currentPlaylist
					// unchanged.
					if (!cancelled && (store == null || !store.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast loaded playlist intent
							if (playlist != null) {
								Intent playlistBroadcastIntent = new Intent();
								playlistBroadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106381.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers that call getPlaylist see
								// the new playlist.
								currentPlaylist = playlist;
								playlistBroadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", 
										filename);
								sendBroadcast(playlistBroadcastIntent);				            			
							}
						}
						else {
							// Failed to load playlist
							Intent failedBroadcast = new Intent();
							// The status extra gives the reason, as loadPlaylist left it: STALE,
							// NOT_FOUND or ERROR_LOADING.
							failedBroadcast.setAction("com.dorvanor.cheb.mami.Audio106381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							failedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							failedBroadcast.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS", status.name());
							failedBroadcast.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(failedBroadcast);					
						}
					}
					else {
						// loading canceled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// No filename... nothing to do
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dorvanor.cheb.mami.Audio106381.PlaylistManager.action.EXPAND".equals(action)) {
				// Initialize the expander
				setStatus(PlaylistStatus.EXPANDING);
				pl = currentPlaylist;
				if (pl != null) {
					String playlistId = pl.getId();
					// Each id names a string array resource. The four arrays go to withTracks in
					// this order.
					int filesResId = intent.getIntExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) && 
							intent.getBooleanExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Checked once before the build. A cancel that arrives during the build is
					// seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.getId());
						playlist = null;
						// Returns without touching currentPlaylist, so the source playlist stays
						// published.
						return;
					}
					else if (pl != null && (r = getResources()) != null &&
							(expander = new PlaylistExpander(pl.getId(), pl.getFolder())) != null) {
						// Each id must name an existing string array; otherwise getStringArray
						// throws Resources.NotFoundException, including for the default 0.
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] types = r.getStringArray(trackTypesResId);
						// The new playlist keeps the source's id, folder, load mode, play order,
						// repeat mode and activity class name; only the tracks come from the
						// arrays.
						playlist = expander
							.setLoadMode(pl.getLoadMode())
							.setPlayOrder(pl.getPlayOrder())
							.setRepeatMode(pl.getRepeatMode())
							.setActivityClassName(pl.getActivityClassName())
							.withTracks(files, titles, descriptions, types)
							.build();
					}
					else 
						playlist = null;
					// Checked after build, so a cancel during expansion is reported instead of the
					// result being published.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent playlistBroadcastIntent = new Intent();
								playlistBroadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the source playlist before the broadcast, so
								// getPlaylist returns the expanded one.
								currentPlaylist = playlist;
								playlistBroadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID", 
										playlist.getId());
								sendBroadcast(playlistBroadcastIntent);			            				
							}
							// Saving runs on the same worker thread right after the expanded
							// broadcast, so SAVED or ERROR_SAVING follows EXPANDED in the status.
							if (saveAfterExpand)
								savePlaylist(playlist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}			
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
				}
				else {
					// No playlist... nothing to do
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dorvanor.cheb.mami.Audio106381.PlaylistManager.action.SAVE".equals(action)) {
				// Start the saver
				setStatus(PlaylistStatus.SAVING);
				// No current playlist, or a missing or empty filename, ends in ERROR_SAVING
				// through savePlaylist's own checks.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dorvanor.cheb.mami.Audio106381.PlaylistManager.action.CANCEL".equals(action)) {
				// This is also reached after onStartCommand has already set the flag. Nothing here
				// resets cancelled, so any later LOAD or EXPAND handled by this instance is
				// reported as cancelled.
				cancelled = true;				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent works
		// through intents one at a time on a worker thread. A CANCEL therefore reaches the running
		// store and expander even while another intent is still being handled. The intent is still
		// passed to super, so it is queued as well.
		if (intent != null && "com.dorvanor.cheb.mami.Audio106381.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;				
			if (store != null)
				store.state = TaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf with no start id asks the whole service to stop, so onDestroy follows even
			// while other intents are still queued.
			stopSelf();
		}			
		return super.onStartCommand(intent, flags, startId);
	}
}
