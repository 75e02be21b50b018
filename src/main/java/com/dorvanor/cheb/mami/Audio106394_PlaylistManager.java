/*
 * Runs playlist save, expand and load requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. A static current
 * playlist is shared with callers: SAVE writes it through PlaylistStorage, EXPAND builds a new one
 * with PlaylistExpander from four string-array resources and the current playlist's settings, and
 * LOAD reads one from storage if it is fresh enough. Each step goes through setStatus, which keeps
 * the status in a field and in private SharedPreferences so getStatus can read it without an
 * instance. Results go out as broadcasts in the default category, carrying the filename, playlist
 * id or status name.
 */
package com.dorvanor.cheb.mami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests
	 * in a service on a separate handler thread.
	 */
public class Audio106394_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist and
	 * setCurrentPlaylist expose; SAVE writes it, and a successful EXPAND or LOAD replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Storage task of the latest load or save, replaced on each one; volatile because
	 * onStartCommand and onDestroy mark it cancelled from the main thread while the worker uses
	 * it.
	 */
	private volatile PlaylistStorage playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set to true only by a CANCEL request in onStartCommand on the main thread, and read by the
	 * worker before expanding and after loading.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status;
	
	public Audio106394_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio106394_PlaylistManager");
		// Only the field starts as UNKNOWN; nothing is written to preferences until the first
		// setStatus, and getStatus also answers UNKNOWN when no value is stored.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file was read and is fresh. Status is then STALE, NOT_FOUND or
	 * ERROR_LOADING (a failed read too), or is left as the caller set it when the read was
	 * cancelled.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistStorage();
		if (playlistFile != null) {
			try {
				// Taken before the load, so the age is measured from when the request began and
				// not from after the read.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null without changing status, leaving the outcome to
				// the caller's cancellation check.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Age in milliseconds since the file's modification time; with a max age of
				// 86400000, a file modified 90000000 ms ago is STALE and one modified 3600000 ms
				// ago is read. A lastModified later than now gives a negative age, also STALE, and
				// a max age of zero or less skips the check.
				final long playlistFileAge = now - playlistFile.lastModified;
				if (maxAgeMillisecs > 0 &&
						(playlistFileAge < 0 || playlistFileAge > maxAgeMillisecs)) {
					// File found but too old
					setStatus(PlaylistStatus.STALE);
				} else {
					// Status becomes FRESH only after readPlaylist returns; if it throws an
					// IOException the catch sets ERROR_LOADING instead.
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it can be checked without a running instance.
	 * The stored name goes through valueOf, so renaming a PlaylistStatus constant makes an old stored
	 * value throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences("com.dorvanor.cheb.mami.Audio106394.PlaylistManager", 
						Context.MODE_PRIVATE);
		// The preferences name and STATUS key must match those setStatus writes, or every read
		// answers UNKNOWN.
		if (sharedPreferences != null 
				&& sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end by
		// saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		// Replaces the playlist that the next SAVE or EXPAND request works from.
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save runs, the storage task is not marked cancelled, so destroying the service
		// leaves it going; a load in progress is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && 
					(playlistFile.isPending() || playlistFile.isRunning())) {
				// Storage is cancelled by assigning its state field directly, while the expander
				// below is cancelled through its cancel method.
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you
	 * should not call {@link #stopSelf}.
	 * 
	 * @param intent The intent object informing us what actions to take.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist, which reports ERROR_SAVING if
				// the current playlist is null or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				if (currentPlaylist != null) {
					// Captured before expansion, so error broadcasts carry the id of the playlist
					// the request started from.
					String playlistID = currentPlaylist.getId();
					// Each resource id defaults to 0 when its extra is missing.
					int filesResID = intent.getIntExtra(
							"com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(
							"com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(
							"com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(
							"com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the SAVE_AFTER_EXPANDING extra; a null filename
					// passes this test and is then turned away by savePlaylist with ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && 
							intent.getBooleanExtra(
									"com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false);
					// A CANCEL that reached onStartCommand before this point stops the request
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					} else if (currentPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The new expander takes the current playlist's id and folder, and the
							// chained setters copy its load mode, play order, repeat mode and
							// activity class name, so only the tracks come from the request.
							playlistExpander = new PlaylistExpander(
									currentPlaylist.getId(),
									currentPlaylist.getFolder());
							if (playlistExpander != null) {
								// Four arrays are read from the resource ids in the extras and
								// passed to withTracks in the order files, titles, descriptions,
								// track types.
								String[] files = 
										resources.getStringArray(filesResID);
								String[] titles = 
										resources.getStringArray(titlesResID);
								String[] descriptions = 
										resources.getStringArray(descriptionsResID);
								String[] trackTypes = 
										resources.getStringArray(trackTypesResID);
								playlist = playlistExpander.setLoadMode(
											currentPlaylist.getLoadMode())
										.setPlayOrder(currentPlaylist.getPlayOrder())
										.setRepeatMode(currentPlaylist.getRepeatMode())
										.setActivityClassName(currentPlaylist.getActivityClassName())
										.withTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
						
					}
					
					// Cancellation is checked first, so a playlist built by an expander cancelled
					// midway is not made current.
					if (playlistExpander != null && playlistExpander.isCancelled()) { // Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast is sent,
							// so a receiver calling getCurrentPlaylist sees it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (savePlaylist) {
							// Status then moves from EXPANDED to SAVING and on to SAVED or
							// ERROR_SAVING, with its own broadcast for the save.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					broadcastError(null, null);
				}
			} else if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is 24 × 60 × 60 × 1000, one day.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of three cancellation signals wins over a loaded playlist, so a cancel
					// arriving during the read yields CANCELLED_LOADING even when the file was
					// read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without cancellation; the STATUS
						// extra holds what loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename fails before any storage task is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	/**
	 * Handles cancel requests right away, before the intent is queued for
	 * the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread, so it takes effect while onHandleIntent is still busy
				// with an earlier request.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still handed to super below and queued, where
				// onHandleIntent matches it and does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(final PlaylistStatus status) {
		// Field first, then preferences; commit writes synchronously on the calling thread, so a
		// getStatus call made after this returns sees the new value.
		this.status = status;
		SharedPreferences sharedPreferences = 
				getSharedPreferences("com.dorvanor.cheb.mami.Audio106394.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Uses the status field for the STATUS extra, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Both arguments are checked before any storage task exists; on success the status ends SAVED
	 * and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null 
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the storage task makes this save the one that onDestroy and CANCEL see.
			playlistFile = new PlaylistStorage(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvanor.cheb.mami.Audio106394.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					// An IOException from save leaves status ERROR_SAVING and sends the error
					// broadcast with the filename.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
