/*
 * Runs a list screen that plays a bundled playlist through a bound AudioService and caches tracks
 * through a bound AudioCacheService. When the playlist is expandable, a playlist manager service
 * supplies it: the manager loads a saved copy or expands and saves a fresh one, and answers by
 * broadcast. Otherwise the playlist is built straight from resource arrays. onStart binds both
 * services and registers four receivers; onStop saves, unbinds and unregisters them, so
 * service-driven UI updates arrive only between those calls. Repeat and shuffle choices live in
 * shared preferences and are copied onto both the local playlist and the service's playlist.
 */
package com.dorvanor.cheb.mami;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio106386 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so every instance shares it; it is only asked whether the action bar shows home as
	 * up.
	 */
	private static HomeUpHelper themeProvider = new HomeUpHelper();

	/**
	 * Name of the shared-preferences file that holds the repeat and playlist modes, read back by
	 * getRepeatMode and getPlaylistMode.
	 */
	static final String PREFS = "com.dorvanor.cheb.mami.AudioActivity";
	static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Ids for showDialog. Track info first shows the progress dialog, whose prepare step starts
	 * the fetch; the result then leads to the info dialog.
	 */
	static final int DIALOG_ID_ABOUT_BOX = 0;
	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Stays -1 until onCreate looks up the theme; it is also used when the app name is fetched for
	 * share text.
	 */
	int themeId = -1;
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * The playlist this screen shows. It can differ from the one the service holds;
	 * isPlayingPlaylist compares the two.
	 */
	Playlist playlist;
	/**
	 * The cache state task. At most one runs, because starting one cancels the previous run.
	 */
	private PlaylistExpandTask playlistExpandTask;
	PlaylistLoader playlistLoader;
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Marks a bind already issued, so onStart does not bind twice and onStop unbinds even when the
	 * connection has not reported yet.
	 */
	private boolean bindRequested = false;
	/**
	 * The item whose info the progress dialog fetches; it is saved and restored so a fetch can
	 * resume after recreation.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Flags that gate both the context menu entries and their handlers.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh menu item in the menu. refreshInProgress remembers that
	 * a spinner is owed once that item exists.
	 */
	private boolean needRefreshAction;
	private boolean refreshInProgress;
	/**
	 * True only after a fresh create. bindPlaylistToList uses it once to decide on autoplay and
	 * then clears it.
	 */
	boolean initialSync;
	private boolean retainingConfig;
	/**
	 * Compared with a stream URI by hasNewHtml; a live stream whose URI equals it is not fetched
	 * again.
	 */
	volatile String lastBadHtml;
	boolean playRequested;
	boolean showRefreshHint = false;
	boolean blinkVisible;
	/**
	 * The list's scroll state, saved in onSaveInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Added to a row position to get a playlist index. Nothing in this class assigns it, so
	 * positions and indices coincide.
	 */
	private int listOffset;
	/**
	 * Text for the track info dialog, filled by applyTrackInfo and the info callbacks and kept
	 * across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The last text passed to setTrackTitle. The audio receiver compares it with the no-track
	 * string before blanking the title.
	 */
	String statusText;
	private boolean playlistExpandable;
	static boolean loadOnStart = true;
	
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private ImageView backgroundImage;
	
	/**
	 * Queues the results of background fetches back onto the main thread.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	/**
	 * The same connection objects are used to bind and to unbind, which unbindService requires.
	 */
	private ServiceConnection serviceConnection = new MainServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new Audio106386CacheConnection(this);
	
	/**
	 * positionTicker blinks the current time while playback is paused. timeUpdater is posted once
	 * with a 1000 ms delay by refreshSeekBar while playback is running.
	 */
	PositionTicker positionTicker = new PositionTicker(new TickListener(this));
	Runnable timeUpdater = new TimeUpdateRunnable(this);
	
	/**
	 * The track info fetch in progress; onDestroy cancels it.
	 */
	AsyncTask trackInfoTask;

	/**
	 * Each receiver is created and registered in onStart, then unregistered and set to null in
	 * onStop; null means it is not registered.
	 */
	private Audio106386$AudioServiceReceiver audioServiceReceiver;
	private Audio106386$SetRingtoneReceiver setRingtoneReceiver;
	private Audio106386$AudioCacheServiceReceiver audioCacheServiceReceiver;
	private Audio106386$PlaylistManagerReceiver playlistManagerReceiver;
	
	// Fills the track info fields from a stream's metadata
	static void applyTrackInfo(Audio106386 activity, AudioItem remoteTrackItem, AudioResult result) {
		// Compared by reference with the shared empty instance. A null result or that instance
		// falls back to the item's own title with no stream section.
		if (result != null && result != AudioResult.empty()) {
			String status = null;
			String lineSep = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				// A known song title goes under the station title after a blank line: the station
				// title, two line separators, then the song.
				activity.trackInfoTitle = remoteTrackItem.getTitle() + lineSep + lineSep + result.getSongTitle();
			} else {
				activity.trackInfoTitle = remoteTrackItem.getTitle();
			}
			
			// Any non-zero stream status counts as online.
			status = (result.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline));

			// Five lines: online status, current and unique listeners, peak listeners, maximum
			// listeners and bitrate.
			activity.trackInfoShoutcast =
				status + lineSep +
				activity.getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners()) + lineSep +
				activity.getString(R.string.metadata_peak_listeners, result.getPeakListeners()) + lineSep +
				activity.getString(R.string.metadata_max_listeners, result.getMaxListeners()) + lineSep +
				activity.getString(R.string.metadata_bitrate, result.getBitrate());
		} else {
			activity.trackInfoTitle = remoteTrackItem.getTitle();
			activity.trackInfoShoutcast = "";
		}

		// Artist, album and year stay empty here, so onPrepareDialog hides those sections for a
		// stream.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = remoteTrackItem.getDescription();
	}
	
	// Hands the fetched track info over to the UI thread
	void postTrackInfo(AudioItem remoteTrackItem, AudioResult result) {
		// The fetch is over, so the task and item are cleared before the UI update is queued; a
		// new fetch may then start.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new ItemInfoRunnable(this, remoteTrackItem, result));
		}
	}
	
	/**
	 * Builds share text for an item. It uses the title, then any non-empty artist, album and year
	 * in parentheses joined by commas, then the URI when the item asks for that. For example,
	 * title A with artist B and year C gives "A (B, C)". An untitled item uses only its URI, or
	 * nothing. The text is always wrapped in the listening-to string, even for a null item.
	 */
	private String describeItem(AudioItem item) {
		String result;
		if (item != null) {
			String name = item.getTitle();
			if (name != null && name.length() > 0) {
				String composers = item.getArtist();
				String fiddlers = item.getAlbum();
				String singers = item.getYear();
				boolean hasComposers = composers != null && composers.length() > 0;
				boolean hasFiddlers = fiddlers != null && fiddlers.length() > 0;
				boolean hasSingers = singers != null && singers.length() > 0;
				if (hasComposers || hasFiddlers || hasSingers) {
					name += " (";
					if (hasComposers) {
						name += composers;
						if (hasFiddlers) {
							name += ", " + fiddlers;
						}
						if (hasSingers) {
							name += ", " + singers;
						}
					} else if (hasFiddlers) {
						name += fiddlers;
						if (hasSingers) {
							name += ", " + singers;
						}
					} else if (hasSingers) {
						name += singers;
					}
					name += ")";
				}

				if (item.shouldShareUri()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.getUri();
				}
			} else {
				name = item.getUri();
				if (name != null && name.length() > 0) {
					name = item.getUri();
				} else {
					name = "";
				}
			}
			result = name;
		} else {
			result = "";
		}
		
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * Checks whether the item can become a sound, then starts SetRingtoneService with the item,
	 * its folder and the type. Each failed check shows a long toast instead. The service reports
	 * back by broadcast to the ringtone receiver.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		// External storage must be mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// A live stream can't become a sound. The type label names which sound was
					// asked for, and ringtoneTypeLabel throws for any type outside the three
					// RingtoneManager ones.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG
						).show();
					} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG
			).show();
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis. The answer arrives as a loaded or not-loaded broadcast, and not-loaded leads
	 * to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent(
			"com.dorvanor.cheb.mami.Audio106386.PlaylistManager.action.LOAD",
			null,
			this,
			Audio106386_PlaylistManager.class
		);
		loadPlaylistIntent.putExtra(
			"com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME",
			"Audio106386_playlist.json"
		);
		loadPlaylistIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Shows the current playlist in the list. The adapter is created on first use; after that the
	 * playlist is swapped into the existing adapter. The scroll position that savePosition stored
	 * is then restored. On the first sync after a fresh create, track 0 starts if the service asks
	 * for autoplay, or asks for autoplay when idle and is not already playing this playlist.
	 */
	void bindPlaylistToList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio106386));
			} else {
				PlaylistAdapter pa = (PlaylistAdapter) getListAdapter();
				if (pa != null) {
					pa.setPlaylist(playlist);
				}
			}
			// getPreferences is the activity's own preferences file, separate from PREFS;
			// savePosition writes the same two keys.
			SharedPreferences siteData = getPreferences(MODE_PRIVATE);
			if (siteData != null) {
				int position = siteData.getInt("listIndex", 0);
				int y = siteData.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, y);
			}
			
			if (initialSync && playlist != null && audioService != null) {
				boolean audioServicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) ? true : false;
				if (audioService.isAutoPlayRequested() || (audioService.isAutoPlayWhenIdle() && !audioServicePlayingPlaylist)) {
					playTrack(0);
				}

				// Cleared only once the check has run with both a playlist and a service, so
				// autoplay fires at most once per fresh create.
				initialSync = false;
			}
		}
	}

	// Hands the new playlist to the audio service, keeping its current track where possible
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no playlist in the service, the new one is handed over as it is.
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// This check uses the playlist field, not the argument. The broadcast receivers
				// pass the field itself, so both refer to the same playlist.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// A service playing some other playlist is left alone: it gets no new playlist
					// and no refresh.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the item the service
					// reports as current. Otherwise that item is looked up in the new playlist,
					// first as an item and then by URI. A result of -1 leaves the new playlist's
					// index unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Carries the service's playback state over to the new playlist.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlayOrder playlistMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the order to both the local playlist and the service's playlist, stores it in PREFS
	 * and toasts the explanation if it is non-empty. The service's playlist shuffles on its own
	 * when it cannot copy the local shuffle order or there is no local playlist, so the two orders
	 * can then differ.
	 */
	private void setPlaylistMode(PlayOrder playlistMode, String explanation) {
		if (playlist != null) {
			playlist.setPlayOrder(playlistMode);
			if (playlistMode == PlayOrder.SHUFFLE) {
				// A new shuffle is made every time SHUFFLE is chosen, even if shuffle was already
				// on.
				playlist.shuffle();
			}
		}
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.setPlayOrder(playlistMode);
			if (playlistMode == PlayOrder.SHUFFLE && (playlist != null ? !activePlaylist.copyShuffleOrder(playlist) : true)) {
				activePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences siteData = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (siteData != null) {
			SharedPreferences.Editor editor = siteData.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
				// commit writes synchronously, so a getPlaylistMode call right after this sees the
				// new value.
				editor.commit();
			}
		}
		if (explanation != null && explanation.length() > 0) {
			showToast(explanation);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * The same sequence as setPlaylistMode, for repeat: the service, the local playlist, the
	 * indicator, PREFS, then the toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String explanation) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences siteData = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (siteData != null) {
			SharedPreferences.Editor editor = siteData.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (explanation != null && explanation.length() > 0) {
			showToast(explanation);
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons. Pause shows only when the caller reports
	 * playing and the service holds this activity's playlist. The buttons are looked up lazily,
	 * because the controls come from a view stub and onStop does not clear these fields.
	 */
	void updatePlayPauseButtons(boolean serviceIsPlaying) {
		boolean isPlayingPlaylist = serviceIsPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) { 
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound and its file for the URL exists; a null or empty
	 * URL gives false.
	 */
	final boolean isCached(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}
	
	/**
	 * Restarts the task that brings the items' cache states in line with the playlist and the
	 * service, cancelling a run still in progress.
	 */
	void startCacheStateTask() {
		if (playlistExpandTask != null) {
			playlistExpandTask.cancel(true);
		}
		playlistExpandTask = new PlaylistExpandTask();
		// Set before execute so the task has its activity when it runs.
		playlistExpandTask.activity = this;
		playlistExpandTask.execute();
	}
	
	/**
	 * Cancels the cache state task and drops the cache service once it has disconnected.
	 */
	void stopCacheStateTask() {
		if (playlistExpandTask != null) {
			playlistExpandTask.cancel(true);
			playlistExpandTask = null;
		}
		audioCacheService = null;
	}
	
	/**
	 * False for null, and for the URI last recorded in lastBadHtml, so that stream is not fetched
	 * again.
	 */
	boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Makes the index current, hands the playlist to the service and sends the play action with
	 * that index. If the service isn't bound yet it also binds; otherwise the seek bar refreshes
	 * at once.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		// Precondition: a list adapter is set, since it is used here without a check. A null item
		// skips everything below.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// A track the user starts clears the service's autoplay flag.
			audioService.setAutoPlay(false);
				
			Intent startAudioService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startAudioService.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", index);

			startService(startAudioService);
			// Dropped so that refreshSeekBar looks the view up again and reloads the title from
			// the service.
			trackTitleView = null;
			if (!serviceBound) {
				// Recorded so onStart won't bind again and onStop unbinds even before the
				// connection reports.
				bindRequested = true;
				
				bindService(
					startAudioService,
					serviceConnection,
					Context.BIND_AUTO_CREATE
				);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Reuses one toast and replaces its text, so quick successive messages replace each other
	 * rather than queueing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Any type other than the ringtone, notification and alarm types throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int type) {
		String result = null;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	final void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
		
	/**
	 * Builds an empty playlist with the current modes and publishes it as the manager's current
	 * playlist. It then asks the manager service to fill it from the four track resource arrays
	 * and save it; a PLAYLIST_EXPANDED or ERROR broadcast follows. The refresh spinner runs until
	 * one of those arrives. If building fails, a toast shows and the existing playlist is bound
	 * again.
	 */
	final void expandPlaylist() {
		Intent playlistIntent = new Intent(
			"com.dorvanor.cheb.mami.Audio106386.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
			Audio106386_PlaylistManager.class
		);
		
		Playlist emptyPlaylist = new PlaylistExpander(this)
			.setFolder("Audio106386/playlist_556650_532887_106386")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(this.getClass().getName())
			.build()
		;
		if (emptyPlaylist != null) {
			// Handed over through the manager's static field rather than the intent, so it must be
			// set before the service starts.
			Audio106386_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
			
			playlistIntent.putExtra(
				"com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio106386_track_files
			);
			playlistIntent.putExtra(
				"com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio106386_track_titles
			);
			playlistIntent.putExtra(
				"com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio106386_track_descriptions
			);
			playlistIntent.putExtra(
				"com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio106386_track_types
			);
			playlistIntent.putExtra(
				"com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME",
				"Audio106386_playlist.json"
			);
			playlistIntent.putExtra(
				"com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
			);
			startService(playlistIntent);
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindPlaylistToList(getListView());
		}
	}
	
	/**
	 * statusText is recorded even when the view can't be found, so the title survives recreation
	 * through the saved state.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * The PREFS value wins, with OFF as the default; valueOf throws on a stored name that is not a
	 * constant. The fallbacks below run only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		
		SharedPreferences siteData = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (siteData != null) {
			result = RepeatMode.valueOf(
				siteData.getString(
					KEY_REPEAT_MODE,
					RepeatMode.OFF.name()
				)
			);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.getRepeatMode();
			} else  if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		
		return result;
	}

	/**
	 * The same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder result = null;
		
		SharedPreferences siteData = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (siteData != null) {
			result = PlayOrder.valueOf(
				siteData.getString(
					KEY_PLAYLIST_MODE,
					PlayOrder.SEQUENTIAL.name()
				)
			);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlayOrder();
			} else  if (audioService != null) {
				result = audioService.getPlayOrder();
			} else {
				result = PlayOrder.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * Saves the first visible row and its pixel offset, which bindPlaylistToList restores with
	 * setSelectionFromTop, plus the playlist's playback state and current index.
	 */
	private void savePosition() {
		int position = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no first child, so the offset is 0.
		int y = (v == null) ? 0 : v.getTop();

		SharedPreferences siteData = getPreferences(MODE_PRIVATE);
		if (siteData != null) {
			SharedPreferences.Editor editor = siteData.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", y);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True when the service's playlist matches this one by isSameAs; most UI updates from the
	 * service are gated on it.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Also forces the time visible, so blinking can't leave it hidden. Does nothing until the time
	 * view has been looked up.
	 */
	final void stopPositionTicker() {
		if (positionTicker != null && currentTimeView != null) {
			positionTicker.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A missing telephony manager counts as a phone; only an explicit PHONE_TYPE_NONE means there
	 * is none.
	 */
	private boolean isPhoneAvailable() {
		boolean result = false;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return result;
	}
	
	/**
	 * Builds the plain-text share intent. When the service is prepared it uses the now-playing
	 * text, plus the current item's URI if that should be shared. Otherwise it uses the local
	 * playlist's current item as describeItem renders it. When both give nothing, it uses
	 * listening to the app name.
	 */
	private Intent createShareIntent() {
		String siteName = "";
		Intent result;
		
		if (audioService != null && audioService.isPrepared()) {
			String nowPlayingText = audioService.getNowPlayingText();
			// The no-track placeholder is not shared.
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				siteName = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.shouldShareUri()) {
				if (siteName.length() > 0) {
					siteName += " ";
				}
				siteName += currentItem.getUri();
			}
		} else {
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					siteName = describeItem(playlist.getCurrentItem());
				}
			}
		}
		if (siteName.length() == 0) {
			siteName = ActivityUtils.getAppName(this, themeId);
			siteName = getString(R.string.listening_to, siteName);
		}
		result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		String shareMessage = siteName;
		result.putExtra(Intent.EXTRA_TEXT, shareMessage);
		
		return result;
	}
	
	/**
	 * Before the options menu exists there is no item to spin, so the request is remembered and
	 * onCreateOptionsMenu calls this again.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);	
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Puts the seek bar and the current time back to zero, finding the bar if needed.
	 */
	final void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The flag is cleared even without a menu item, so a later menu build shows no spinner.
	 */
	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Finds the seek bar again on each call. When the service holds this playlist, the bar is
	 * filled from the service: the maximum is the duration and the progress is the position, with
	 * -1 shown as 0 and "0:00". Otherwise the bar is disabled. While playback runs, timeUpdater is
	 * scheduled once after 1000 ms.
	 */
	final void refreshSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				boolean isSeeking = audioService.isPrepared();
				if (isSeeking) {
					seekBar.setMax(audioService.getDuration());
					// A title view dropped by playTrack or onStop means the title must be reloaded
					// from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(timeUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is attached on each refresh.
				seekBar.setOnSeekBarChangeListener(new Audio106386SeekListener(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Starts a save of the playlist to the manager's file, publishing the playlist as the
	 * manager's current one first.
	 */
	final void savePlaylist() {
		Intent savePlaylistIntent = new Intent(
			"com.dorvanor.cheb.mami.Audio106386.PlaylistManager.action.SAVE",
			null,
			this,
			Audio106386_PlaylistManager.class
		);
		savePlaylistIntent.putExtra(
			"com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME",
			"Audio106386_playlist.json"
		);
		Audio106386_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	final void startPositionTicker() {
		if (positionTicker != null) {
			positionTicker.startBlinking();
		}
	}

	/**
	 * Both modes are read from PREFS, so the indicators show the stored choice.
	 */
	final void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Routes the control buttons. Play, pause and stop go to the service as intents. Previous and
	 * next go to the service only if it plays this playlist; otherwise they move the local
	 * selection. The shuffle box toggles the order, and the repeat box cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the local current index, or 0 when there is no playlist.
					playIntent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					// Only the highlighted row moves; nothing starts playing.
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.moveToNext(NextReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles based on the stored mode, not on the indicator image.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
				}
			}
		}
	}
	
	/**
	 * Each item's id holds the row position and its group picks the action. Groups 1 to 4 and 6
	 * are the ones onCreateContextMenu adds; the other groups are handled here too. Returns true
	 * unless the item falls through to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		
		int index = item.getItemId();
		// -1 means no position was attached to the item.
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String siteName = describeItem(track);
								String shareMessage = siteName.length() == 0
										? getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId)) : siteName;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
							
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.getTrackType().isLiveStream();
							// The progress dialog's prepare step reads this field to start the
							// fetch.
							gettingTrackItem = track;
							showDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
					break;
				// Groups 11 and 12 download a downloadable, non-stream item, with and without
				// autoplay afterwards. They use the bound cache service when present, or else an
				// intent that starts it.
				case 11:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null && playlistItem.isDownloadable()) {
							if (!playlistItem.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(playlistItem.getUri(), false, true);
								} else {
									Intent downloadItemIntent = new Intent(
										"com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class
									);
									downloadItemIntent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", playlistItem.getUri());
									downloadItemIntent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", true);
									startService(downloadItemIntent);
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null && playlistItem.isDownloadable()) {
							if (!playlistItem.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(playlistItem.getUri(), false, false);
								} else {
									Intent downloadItemIntent = new Intent(
										"com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class
									);
									downloadItemIntent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", playlistItem.getUri());
									downloadItemIntent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", false);
									startService(downloadItemIntent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							audioCacheService.cancelDownload(playlistItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16:
					// Groups 16 and 17 pause or stop only when the row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null) {
						boolean audioServicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean playingItem = false;
						if (audioServicePlayingPlaylist) {
							playingItem = playlist.isCurrentIndex(index);
						}
						if (playingItem) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean audioServicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean playingItem = false;
						if (audioServicePlayingPlaylist) {
							playingItem = playlist.isCurrentIndex(index);
						}
						if (playingItem) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					// For the current track, this seeks to 0 and clears its saved progress. For
					// any other row, only the saved progress is cleared, and that needs the cache
					// service. The list is redrawn in either case.
					if (audioService != null && playlist != null) {
						boolean audioServicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean playingItem = false;
						if (audioServicePlayingPlaylist) {
							playingItem = playlist.isCurrentIndex(index);
						}
						boolean listHasItemToUpdate = false;
						if (playingItem) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
							}
							listHasItemToUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							listHasItemToUpdate = true;
						}
						if (listHasItemToUpdate) {
							BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							// Deletes the cached file through the bound service, or through an
							// intent that starts it when unbound.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(playlistItem.getUri());
							} else {
								Intent deleteItemIntent = new Intent(
									"com.dorvanor.cheb.mami.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
								);
								deleteItemIntent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", playlistItem.getUri());
								this.startService(deleteItemIntent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}
	
	/**
	 * Inflates the layout and the music controls, wires the buttons and restores saved fields,
	 * then obtains the playlist. A non-expandable playlist is built directly from the resource
	 * arrays. An expandable one is loaded through the manager. If a manager job is already
	 * running, the playlist is left to that job's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps its own id, so lookups by its layout ids still
			// work.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = null;
			inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// parseColor throws IllegalArgumentException on bad input; the text color then
					// stays as it was.
					try {
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Looked up only while the field is still -1.
		if (themeId == -1) {
			themeId = ActivityUtils.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityUtils.setupActionBar(
				actionBar,
				false,
				themeProvider.shouldUseHomeAsUp(this, "classic")
			);
			ActivityUtils.applyActionBarTheme(this, actionBar, themeId);
		}
		
		ListView lv = getListView();
		registerForContextMenu(lv);
		
		backgroundImage = (ImageView) this.findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(
				backgroundImage,
				this.getResources(),
				R.drawable.audio106386_background_image
			);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// An ARGB color with roughly half alpha, laid over the background image.
			frosting.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match those written in onSaveInstanceState; a mismatched key
			// silently loses the value.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh create may trigger autoplay in bindPlaylistToList.
		initialSync = savedInstanceState == null;
		
		if (!Audio106386_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio106386_track_types, R.array.Audio106386_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is reused, unless track info is being restored
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || gettingTrackItem != null) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistExpander(this)
					.setFolder("Audio106386/playlist_556650_532887_106386")
					.setTracks(
						this,
						R.array.Audio106386_track_files,
						R.array.Audio106386_track_titles,
						R.array.Audio106386_track_descriptions,
						R.array.Audio106386_track_types
					)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClassName(this.getClass().getName())
					.build();
				bindPlaylistToList(lv);
				updateModeIndicators();
			}
		} else {
			// After recreation these flags come from the saved state instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio106386_track_types, R.array.Audio106386_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio106386_PlaylistManager.isExpanding(this)) {
				// Keeps the spinner up for an expansion started before this instance existed.
				showRefreshSpinner();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.onCreate(this);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Adds the entries for the pressed row. Each item's id is the row position, and its group is
	 * the action onContextItemSelected dispatches on. Nothing is added for an index outside the
	 * playlist, and the ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				String title = item.getTitle();
				menu.setHeaderTitle(title);
				menu.add(
					6,
					info.position,
					0,
					R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Managed dialogs are created once per id and then reused; onPrepareDialog fills them each
	 * time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog= null;
		switch (id) {
			case DIALOG_ID_ABOUT_BOX:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept so onPrepareDialog and onSaveInstanceState can reach its views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Audio106386InfoDialogOkListener(this))
					.setOnCancelListener(new Audio106386InfoDialogCancelListener(this))
					.create()
				;
				break;
			case DIALOG_ID_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Audio106386ProgressCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
	
	/**
	 * The share provider gets its intent when the menu is built, so the text reflects the track at
	 * that moment.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		
		// A spinner requested before the menu existed is started now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels a pending track info fetch, drops the service reference and releases the background
	 * drawable.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		this.audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With listOffset at 0 the row position is the playlist index.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * A false result lets ActivityUtils and then super handle the item. The shuffle items return
	 * false even after acting, and the repeat items do so when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				// Saves the scroll position so the rebuilt list can return to it.
				savePosition();
				expandPlaylist();
				break;
			case R.id.share:
				startActivity(createShareIntent());
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.goto_current_track:
				if (this.playlist != null) {
					// The row of the service's current track, when the service holds this playlist.
					int current = isPlayingPlaylist() ? this.playlist.indexOf(audioService.getCurrentItem()) : -1;
					if (current != -1) {
						// setSelection takes a row position, hence the offset is subtracted.
						getListView().setSelection(current - listOffset);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				result = false;
				break;
		}
		
		return result || ActivityUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		
		// Saves the scroll position and the playback state each time the activity leaves the
		// foreground.
		savePosition();
		retainingConfig = false;
	}
	
	/**
	 * For track info, fills each section from the stored fields and hides its heading, rule and
	 * text when the field is empty. For the progress dialog, starts the fetch that suits the item:
	 * an HTML fetch for a live stream not marked bad, metadata from an asset file, or a local
	 * load. Each fetch reports through its callback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so it runs after the new text has been laid out.
								scroll.post(new Audio106386ScrollToBottomRunnable(this, scroll));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			final AudioItem remoteTrackItem = gettingTrackItem;
			if (remoteTrackItem != null) {
				String source = remoteTrackItem.getUri();
				if (remoteTrackItem.getTrackType().isLiveStream()) {
					if (hasNewHtml(source)) {
						gettingTrackItem = remoteTrackItem;
						MetadataCallback callback = new MetadataCallback(this, remoteTrackItem);
						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						task.execute(source);
					} else {
						// A stream marked bad gets the empty result at once, so only its title and
						// description show.
						postTrackInfo(remoteTrackItem, AudioResult.empty());
					}
				} else {
					gettingTrackItem = remoteTrackItem;
					Audio106386InfoCallback callback = new Audio106386InfoCallback(this, remoteTrackItem);
					if (remoteTrackItem.isAsset()) {
						MetadataLoader task = new MetadataLoader(callback);
						trackInfoTask = task;
						try {
							String fileName = remoteTrackItem.getUri();
							// Asset paths are relative to the playlist folder, giving folder/name;
							// an empty folder leaves the name unchanged.
							String mediacenter = playlist != null ? playlist.getFolder() : "Audio106386/playlist_556650_532887_106386";
							if (mediacenter != null && !"".equals(mediacenter)) {
								mediacenter += "/";
								fileName = mediacenter + fileName;
							}
							@SuppressWarnings("resource")
							AssetFileDescriptor assetThing = getAssets().openFd(fileName);
							task.execute(assetThing);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new IoErrorRunnable(this, remoteTrackItem));
							}
						}
					} else {
						LocalLoadTask task = new LocalLoadTask(callback);
						trackInfoTask = task;
						task.execute(source);
					}
				}
			} else if (uiHandler != null) {
				// With no item, a runnable reports that on the UI thread.
				uiHandler.post(new NullItemRunnable(this));
			}
		}
	}
	
	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem subItem = submenu.findItem(
					getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: id = R.id.repeat_mode_off; break;
				}
				MenuItem subItem = submenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
			
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For an expandable playlist, resumes from the manager's last status. An expanded playlist is
	 * expanded again, and a saved one is reloaded if it is under a day old (1000 * 60 * 60 * 24 =
	 * 86,400,000 ms). Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio106386_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, where the list view applies it.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Stays true from a configuration-change retain until the next onPause.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in the field, which onResume applies and clears.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				// The scroll offset is read only while the info dialog's view exists.
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		
		ActivityUtils.refreshActionBarTheme(getSupportActionBar(), themeId);
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		
		// The cache service is bound first, so the cache task the audio connection starts finds it.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Skips binding while a bind from playTrack or an earlier onStart is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.dorvanor.cheb.mami.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
			bindService(
				startIntent,
				serviceConnection,
				BIND_AUTO_CREATE
			);
		}
		// Each receiver is registered only if not already registered, and onStop unregisters it
		// and sets it to null, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvanor.cheb.mami.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio106386$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvanor.cheb.mami.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio106386$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvanor.cheb.mami.Audio106386.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio106386$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DELETED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.SAVED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.LOADED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.ERROR");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new Audio106386$AudioCacheServiceReceiver();
			// This receiver has no constructor argument, so the activity is set before
			// registration; its onReceive uses it directly.
			audioCacheServiceReceiver.activity = this;
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// Brings the seek bar in line with whatever the service reports at this point.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist unless the manager is already saving or expanding.
		if (playlistExpandable &&  !Audio106386_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (playlistExpandTask != null) {
			playlistExpandTask.cancel(true);
			playlistExpandTask = null;
		}
		// Unbinds also when a bind was only requested, matching the earlier bindService calls.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The view references are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
		ActivityLifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}
