/*
 * Runs playlist jobs on the IntentService worker thread, one request at a time: it loads a saved
 * playlist file with an age check, expands the current playlist with tracks from string-array
 * resources, and saves a playlist to a file. The intent action picks the job. onStartCommand runs
 * on the main thread and handles CANCEL by flagging whichever storage or expander task is active.
 * Each job records its progress with setStatus, which writes to a field and to private shared
 * preferences, so the static query helpers can read it from any context. Results go out as
 * broadcasts, and the loaded or expanded playlist is kept in a static field that all callers
 * share.
 */
package com.dorvanor.cheb.mami;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio106386_PlaylistManager extends IntentService {

	/**
	 * Replaced by each load and save. It is volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker is using it.
	 */
	private volatile PlaylistStorage playlistStore;
	private volatile PlaylistExpander playlistExpander;

	// This has to be accessed from outside -> static
	// - so while service is stopped, current playlist will still be maintained
	private static Playlist currentPlaylist;

 	/**
 	 * Set by a CANCEL on the main thread. The worker reads it after a load and before an expansion
 	 * starts.
 	 */
 	private volatile boolean cancelled;
	
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy this value into their STATUS
	 * extra, so setStatus must run before either one is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio106386_PlaylistManager() {
		super("Audio106386_PlaylistManager");
	}

	/**
	 * Returns null until a load, an expansion or setCurrentPlaylist has set the field in this
	 * process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A missing, stale or unreadable file sets NOT_FOUND, STALE or ERROR_LOADING and returns null.
	 * A failed open sets ERROR_LOADING and a cancelled one sets no status; both return null.
	 */
	private Playlist loadPlaylist(String i_playlistFilename, long i_maxAgeMillis) {
		// A return value of null means "not actually found", "too old" or
		// "some other error"
		Playlist playlist = null;

		// The new task is stored in the field so that a CANCEL arriving during the load can mark
		// this same task.
		playlistStore = new PlaylistStorage();

		if (playlistStore != null) {
			try {
				long currentMillis = System.currentTimeMillis();

				// on return from this call, playlistStore contains the
				// timestamp of the playlist file
				playlistStore.load(this, i_playlistFilename);

				// A cancelled load leaves the status at LOADING. onHandleIntent then sees the
				// cancel and writes CANCELLED_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// a failure sets ERROR_LOADING, a cancel no status here; no
					// playlist is loaded (playlist is null)
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With the default max age of 86400000 ms, a file modified 2 hours ago
					// (7200000 ms) is FRESH, while one modified 30 hours ago (108000000 ms) is
					// STALE.
					long fileAgeMillis = currentMillis - playlistStore.lastModified;

					// a max age of <= 0 means "never too old"; a file from the
					// future counts as too old
					if (i_maxAgeMillis > 0 &&
							(fileAgeMillis < 0 || fileAgeMillis > i_maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// An IOException thrown by readPlaylist goes to the catch below, so it
						// ends as ERROR_LOADING instead of FRESH.
						playlist = playlistStore.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, which keeps a
				// missing file separate as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the preferences file and key that setStatus writes, so callers can poll the status
	 * without starting the service. Returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper i_context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = i_context.getSharedPreferences(
				"com.dorvanor.cheb.mami.Audio106386.PlaylistManager", Context.MODE_PRIVATE);

		if (statusPreferences != null && statusPreferences.contains("STATUS")) {
			// setStatus stores the constant's name, and valueOf turns that name back into the
			// constant.
			status = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPAND and SAVE both work on currentPlaylist, so a playlist set here is the one they use.
	 */
	static void setCurrentPlaylist(Playlist i_Playlist) {
		currentPlaylist = i_Playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename fails with ERROR_SAVING before any
	 * file is touched.
	 */
	private void savePlaylist(Playlist i_playlist, String i_filename) {
		if (i_playlist == null || i_filename == null || "".equals(i_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			// broadcast error after status has been set!
			broadcastError(i_filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Storing the task in the field lets onDestroy see it. onDestroy leaves the task alone
			// while the status is SAVING.
			playlistStore = new PlaylistStorage(i_playlist);

			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this, i_filename);

					setStatus(PlaylistStatus.SAVED);

					// broadcast saved filename
					Intent intentSaved = new Intent();
					intentSaved
							.setAction("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra(
							"com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME",
							i_filename);

					// Sent only after SAVED has been committed, so a receiver that calls
					// readStatus sees the final state.
					sendBroadcast(intentSaved);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					// broadcast error after status has been set!
					broadcastError(i_filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, unlike apply, so the status is on disk before any broadcast
	 * that follows.
	 */
	@SuppressLint("ApplySharedPref")
	private void setStatus(PlaylistStatus i_status) {
		// kept in memory as well as persisted in the preferences
		status = i_status;

		// Must match the preferences name and key in readStatus, or the static queries would read
		// UNKNOWN.
		SharedPreferences statusPreferences = getSharedPreferences(
				"com.dorvanor.cheb.mami.Audio106386.PlaylistManager", Context.MODE_PRIVATE);

		if (statusPreferences != null) {
			SharedPreferences.Editor editor = statusPreferences.edit();

			if (editor != null) {
				editor.putString("STATUS", i_status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String i_filename, String i_playlistID) {
		Intent intentError = new Intent();
		intentError
				.setAction("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is the last value passed to setStatus. FILENAME and PLAYLIST_ID are added below
		// only when they are non-null.
		intentError.putExtra(
				"com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS",
				status.name());

		if (i_filename != null) {
			intentError
					.putExtra(
							"com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME",
							i_filename);
		}

		if (i_playlistID != null) {
			intentError
					.putExtra(
							"com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID",
							i_playlistID);
		}

		sendBroadcast(intentError);
	}

	static boolean isExpanding(ContextWrapper i_context) {
		return (readStatus(i_context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * LOADING and EXPANDING are written when those jobs start and are replaced when they end.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper i_context) {
		PlaylistStatus status = readStatus(i_context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * SAVING is written when a SAVE request or a save after expansion starts, and is replaced by
	 * SAVED or ERROR_SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper i_context) {
		PlaylistStatus status = readStatus(i_context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A pending or running storage task is marked cancelled, except while the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = TaskState.CANCELLED;
		}

		// The expander is stopped through its cancel method, while the storage task has its state
		// field written directly.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i_intent) {
		if (i_intent != null) {
			String action = i_intent.getAction();

			if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before anything else, so isLoadingOrExpanding is true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = i_intent
						.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
				// default max age: one day
				long maxAge = i_intent
						.getLongExtra(
								"com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// With a null filename the ERROR broadcast has no FILENAME extra; with "" it
				// carries an empty one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					// broadcast error after status has been set!
					broadcastError(filename, null);
				} else {
					// On return the status is FRESH, NOT_FOUND, STALE or ERROR_LOADING, or still
					// LOADING if the load was cancelled.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// loading counts as cancelled if the service, the loader or
					// the expander has been cancelled
					boolean cancelled = this.cancelled;

					if (!cancelled) {
						cancelled = playlistStore != null && playlistStore.isCancelled();
					}

					if (!cancelled) {
						cancelled = playlistExpander != null && playlistExpander.isCancelled();
					}

					// A cancel beats a finished load: the result is dropped and currentPlaylist
					// stays unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// broadcast cancelled loading after status has been set!
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// broadcast playlist
							Intent intentLoaded = new Intent();
							intentLoaded
									.setAction("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist gets the new one.
							currentPlaylist = playlist;

							intentLoaded
									.putExtra(
											"com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME",
											filename);

							sendBroadcast(intentLoaded);
						}
					} else {
						// broadcast not loading and why
						Intent intentNotLoaded = new Intent();
						intentNotLoaded
								.setAction("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

						// The STATUS extra gives receivers the reason, for example STALE or
						// NOT_FOUND.
						intentNotLoaded
								.putExtra(
										"com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS",
										status.name());
						intentNotLoaded
								.putExtra(
										"com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME",
										filename);

						sendBroadcast(intentNotLoaded);
					}
				}
			} else if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.action.EXPAND".equals(action)) {
				// Persisted even when there is no current playlist. It is later replaced by
				// CANCELLED_EXPANDING, ERROR_EXPANDING or EXPANDED, and after a save by SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDING);

				// Taking a local reference keeps this job on one playlist even if
				// setCurrentPlaylist changes the field meanwhile.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {
					final String playlistID = sourcePlaylist.getId();
					// Each of the four resource IDs defaults to 0 when its extra is absent.
					int filesArrayID = i_intent
							.getIntExtra(
									"com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesArrayID = i_intent
							.getIntExtra(
									"com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsArrayID = i_intent
							.getIntExtra(
									"com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesArrayID = i_intent
							.getIntExtra(
									"com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String saveFilename = i_intent
							.getStringExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME");
					boolean saveExpandedPlaylist = false;

					// A null filename passes this test too. savePlaylist later rejects it with
					// ERROR_SAVING, so only "" skips the save entirely.
					if (!"".equals(saveFilename)) {
						saveExpandedPlaylist = i_intent
								.getBooleanExtra(
										"com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}

					// initialize to null in case no components are available
					Playlist expandedCopy = null;

					// A cancel that arrived earlier stops the job before any resource is read or
					// anything is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// broadcast expand cancelled after status has
						// been set!
						broadcastError(null, sourcePlaylist.getId());
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it while build runs.
							playlistExpander = new PlaylistExpander(
									sourcePlaylist.getId(),
									sourcePlaylist.getFolder());

							if (playlistExpander != null) {
								String[] filesArray = res
										.getStringArray(filesArrayID);
								String[] titlesArray = res
										.getStringArray(titlesArrayID);
								String[] descriptionsArray = res
										.getStringArray(descriptionsArrayID);
								String[] trackTypesArray = res
										.getStringArray(trackTypesArrayID);

								// The source playlist supplies the copy's load mode, play order,
								// repeat mode and activity class name, and the four arrays supply
								// its tracks.
								expandedCopy = playlistExpander
										.setLoadMode(sourcePlaylist
												.getLoadMode())
										.setPlayOrder(sourcePlaylist
												.getPlayOrder())
										.setRepeatMode(sourcePlaylist
												.getRepeatMode())
										.setActivityClassName(sourcePlaylist
												.getActivityClassName())
										.withTracks(filesArray,
												titlesArray,
												descriptionsArray,
												trackTypesArray)
										.build();
							}
						}
					}

					// only a cancelled expander counts as cancelled here
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Checked before the null test, so a cancelled expansion reports
						// CANCELLED_EXPANDING even when build returned nothing.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// broadcast expand cancelled after status has
						// been set!
						broadcastError(null, playlistID);
					} else if (expandedCopy == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// broadcast expand error after status has been
						// set!
						broadcastError(null, playlistID);
					} else {
						// A save that follows overwrites EXPANDED with SAVING, then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// broadcast playlist
						if (expandedCopy != null) {
							Intent intentExpanded = new Intent();
							intentExpanded
									.setAction("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedCopy;

							intentExpanded
									.putExtra(
											"com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID",
											expandedCopy.getId());

							sendBroadcast(intentExpanded);
						}

						// savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast after
						// PLAYLIST_EXPANDED.
						if (expandedCopy != null
								&& saveExpandedPlaylist) {
							savePlaylist(expandedCopy, saveFilename);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the ERROR broadcast
					// carries neither a filename nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// broadcast expand error after status has been
					// set!
					broadcastError(null, null);
				}
			} else if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist either writes SAVING again or ends with ERROR_SAVING when the
				// playlist or the filename is missing.
				savePlaylist(currentPlaylist, i_intent.getStringExtra(
						"com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent i_intent, int i_flags, int i_startId) {
		if (i_intent != null) {
			String action = i_intent.getAction();

			// runs on the main thread, so a running load or expansion can be
			// stopped right away
			if ("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.action.CANCEL".equals(action)) {
				// Stops an expansion that has not started yet, and makes a finished load report
				// CANCELLED_LOADING.
				cancelled = true;

				if (playlistStore != null) {
					// Unlike onDestroy, this marks the storage task cancelled even while the
					// status is SAVING.
					playlistStore.state = TaskState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued for onHandleIntent, which does nothing with it.
		return super.onStartCommand(i_intent, i_flags, i_startId);
	}

}
