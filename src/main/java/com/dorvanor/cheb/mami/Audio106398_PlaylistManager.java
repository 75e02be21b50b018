/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Every step records a PlaylistStatus in a volatile field and
 * in private shared preferences, so other components can poll progress through readStatus and the
 * isX helpers without binding to the service. A loaded or expanded playlist is kept in a static
 * field that the expand and save actions read, so expand needs a prior load (or
 * setCurrentPlaylist) and save writes whatever is current. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it flags the running storage or expander task and stops the
 * service.
 */
package com.dorvanor.cheb.mami;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio106398_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and read by the expand and save actions; replaced only after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the persisted status; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread when a task starts and read on the main thread by
	 * onStartCommand and onDestroy to cancel it.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistStorage storage;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so while this instance lives, later
	 * load and expand actions that check it report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Name of the private preferences file that holds the status under PROPERTY_STATUS.
	 */
	private static final String SHARED_PREFERENCES_KEY = 
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager";
	
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL does its work in onStartCommand
	 * instead.
	 */
	private static final String INTENT_ACTION_LOAD = 
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_EXPAND = 
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_SAVE =
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.action.SAVE";
	private static final String INTENT_ACTION_CANCEL =
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.action.CANCEL";
	
	/**
	 * Each outcome broadcast carries CATEGORY_DEFAULT plus the file name, playlist id or status
	 * extras described where it is sent.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = 
			"com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras hold ids of string-array resources that supply the expanded playlist's
	 * tracks.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			"com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.dorvanor.cheb.mami.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.dorvanor.cheb.mami.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PROPERTY_STATUS = "STATUS";
	
	private static final long MILLISECS_PER_HOUR = 60 * 60 * 1000;
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms per hour, so a day is 86,400,000 ms, the default maximum file
	 * age for a LOAD.
	 */
	private static final long MILLISECS_PER_DAY = 24 * MILLISECS_PER_HOUR;
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;
	
	public Audio106398_PlaylistManager()
	{
		super("Audio106398_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException for a
	 * string that is not a constant name, though names written by setStatus always match.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_KEY,
															context.MODE_PRIVATE);
		if (sp != null && sp.contains(PROPERTY_STATUS))
		{
			result = PlaylistStatus.valueOf(sp.getString(PROPERTY_STATUS,
														 PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Returns the playlist only when the file loads and is young enough, setting FRESH; every
	 * other path returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves the
	 * status untouched after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs)
	{
		Playlist result = null;
		
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
		// load.
		storage = new PlaylistStorage();
		if (storage != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				
				// This load is only used for the cancel and corrupt checks and lastModified; the
				// playlist itself comes from readPlaylist(this) below. A corrupt file sets
				// ERROR_LOADING; after a cancel the status stays as the caller set it.
				storage.load(this, filename);
				if (storage.isCancelled() || storage.hasFailed())
				{
					result = null;
					if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// With the default limit of 86,400,000 ms, a file modified 90,000,000 ms ago
					// is stale; a limit of zero or less turns the check off, and a modification
					// time in the future also counts as stale.
					long fileAge = now - storage.lastModified;
					
					if (maxAgeMilisecs > 0 && (fileAge < 0 || fileAge > maxAgeMilisecs))
					{
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Succeeds only with a playlist and a non-empty path, broadcasting SAVED and returning early;
	 * a null argument or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filepath)
	{
		if (playlist != null && filepath != null && !"".equals(filepath))
		{
			// Setting SAVING before storage is replaced makes onDestroy leave this save running.
			setStatus(PlaylistStatus.SAVING);		
			
			storage = new PlaylistStorage(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, filepath);
					setStatus(PlaylistStatus.SAVED);
				
					Intent intent = new Intent();
					
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filepath);
					
					sendBroadcast(intent);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filepath, null);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so pollers in other components see the
	 * new status once this returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_KEY,
													this.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(PROPERTY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra names the kind of failure, so setStatus must run before this.
	 */
	private void broadcastError(String filepath, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filepath != null) intent.putExtra(EXTRA_FILENAME, filepath);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading, and as saving below, because an expand can be followed by a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}	

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A storage task is cancelled by setting its state directly, while the expander uses
		// cancel().
		if (status != PlaylistStatus.SAVING &&
			storage != null && (storage.isPending() || storage.isRunning()))
		{
			// Cancel a running storage task unless a save is in progress
			storage.state = TaskState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService hands intents to this method one at a time, so actions never overlap
		// within one instance.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (INTENT_ACTION_LOAD.equals(action))
			{				
				Playlist playlist;

				setStatus(PlaylistStatus.LOADING);
					
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
														  DEFAULT_MAX_AGE_MILLISECS);
					
				if (filename == null || "".equals(filename))
				{
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilisecs);

					// Checked after the load returns; a CANCEL that arrived during the load shows
					// up through the flag or the storage state.
					if (cancelled ||
						storage != null && storage.isCancelled() ||
						expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
									
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									
							// Stored before broadcasting so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
									
							broadcast.putExtra(EXTRA_FILENAME, filename);
									
							sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
								
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
								
						sendBroadcast(broadcast);
					}
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action))
			{				
				Playlist playlist;
				
				setStatus(PlaylistStatus.EXPANDING);
					
				// The current playlist serves as a template: its id, folder and modes are copied
				// and only the tracks come from resources.
				Playlist template = getCurrentPlaylist();
				
				if (template != null)
				{
					String templateId = template.getId();
					
					Resources res = null;
					
					// A missing extra yields 0, which names no resource, and getStringArray then
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set savePlaylist gets
					// null and ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						playlist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.getId());						
						return;
					}
					else
					{
						if (template != null && (res = this.getResources()) != null)
						{
							// Kept in the field so a CANCEL arriving during build can reach it.
							expander = new PlaylistExpander(template.getId(), template.getFolder());
							
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descriptions = res.getStringArray(descriptionsResId),
										trackTypes = res.getStringArray(trackTypesResId);
								
								playlist = expander
									.setLoadMode(template.getLoadMode())
									.setPlayOrder(template.getPlayOrder())
									.setRepeatMode(template.getRepeatMode())
									.setActivityClassName(template.getActivityClassName())
									.withTracks(files, titles, descriptions, trackTypes)
								.build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
						
					// Tested before the result, so a cancelled build reports CANCELLED_EXPANDING
					// even if it returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							Intent broadcast = new Intent();
										
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
										
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}
						
						// Runs after the EXPANDED broadcast; the status then moves through SAVING
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
					}
				}
				else
				{
					// Reached when nothing has been loaded or set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (INTENT_ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
				;
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL acts at once instead of waiting
	 * in the queue behind the running job; the intent still goes on to onHandleIntent, where it
	 * does nothing, and stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (storage != null) storage.state = TaskState.CANCELLED;
			if (expander != null) expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
