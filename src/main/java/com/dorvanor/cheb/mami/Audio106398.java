/*
 * Playlist screen that builds or loads a Playlist, shows it through a PlaylistAdapter, and routes
 * play, pause, seek and context-menu commands to AudioService and AudioCacheService, either by
 * direct call or by intent. A fixed playlist is built synchronously from resource arrays, while an
 * expandable one arrives later through Audio106398_PlaylistManager broadcasts. Because the service
 * binding and the playlist can arrive in either order, both paths reconcile the activity's list
 * with the service's. Shuffle and repeat live in a shared preferences file and are reapplied to
 * every new list. List position and track-info dialog state survive recreation through private
 * preferences and the saved-instance bundle.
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

/**
 * Playlist screen for one audio collection. It binds to AudioService and registers three broadcast
 * receivers in onStart, and undoes both in onStop. Shuffle and repeat choices are persisted, so
 * the service's playlist and this activity's playlist have to be kept in step.
 */
public class Audio106398 extends SherlockListActivity
		implements View.OnClickListener {
	static boolean firstRun = true;

	/**
	 * Inflated once in onCreateDialog for id 2 and null before that, so onPrepareDialog and
	 * onSaveInstanceState check it first.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text. It is reset to 0 for new info, saved only
	 * while the dialog is open, and reapplied after layout through Audio106398ScrollTask.
	 */
	int trackInfoScrollY;
	/**
	 * Null before the options menu exists, or when the refresh item was removed;
	 * showRefreshProgress and hideRefreshProgress both check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only when
	 * this is set, and the flag is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner is requested before the options menu has created
	 * refreshMenuItem; onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * -1 means not looked up yet; onCreate fills it from ActivityUtils, and it is later used for
	 * the action bar theme and the app name in share text.
	 */
	int themeId = -1;
	/**
	 * The item whose info is being fetched for dialog 3. It is saved under GettingTrackInfo, so a
	 * recreated activity refetches it, and it is cleared once the result is handed on.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task for pendingItem, whichever loader type it is; onDestroy cancels
	 * it.
	 */
	AsyncTask decodeTask;
	/**
	 * Holds a live-stream URI compared by isNewBadHtml. It is saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track arrays describe a list that the manager must expand. It decides how
	 * onCreate and onRestart load the list and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start, until the first autoplay check in refreshList clears it.
	 */
	boolean initialLoad;
	private boolean retainingConfiguration;
	/**
	 * ListView state read in onRestoreInstanceState, held until onResume applies it.
	 */
	private Parcelable listState;
	/**
	 * One helper shared by every instance, used only for the home-as-up decision in onCreate.
	 */
	private static HomeUpHelper sharedInstance = new HomeUpHelper();

	/**
	 * At most one cache refresh task at a time; onPlaybackBound replaces it and onStop cancels it.
	 */
	private Audio106398CacheRefreshTask loadTask;
	/**
	 * Added to list positions to get playlist indexes. This class never assigns it, so the offset
	 * is 0.
	 */
	private int playlistOffset;

	/**
	 * The list shown on screen. It may be a different object from the service's list, so the code
	 * compares the two with isSameAs rather than by reference.
	 */
	Playlist playlist;
	PendingRequest pendingRequest;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playlistMode = PlaybackMode.STREAM;

	private Toast toast = null;

	// Audio service binding and state.
	boolean bound = false;
	/**
	 * Set as soon as bindService is called, before the connection reports. Together with bound it
	 * stops onStart and playTrack from binding twice, and onStop clears both.
	 */
	private boolean bindRequested = false;
	boolean stateChanged = false;

	// Only display the ringtone option if ringtones
	// are enabled for this app.
	private boolean ringtoneEnabled = true;

	// Only display the notification option if notifications
	// are enabled for this app.
	private boolean notificationEnabled = true;

	// Only display the alarm option if alarms
	// are enabled for this app.
	private boolean alarmEnabled = true;

	// Only display the Share context menu item
	// if Share providers are enabled for this app.
	private boolean shareEnabled = true;

	// Only display the Share options menu item
	// if Share providers are enabled for this app.
	private boolean shareProviderEnabled = true;

	// Current track information.
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle. The service receiver compares it with R.string.no_track,
	 * and it is saved as StatusText.
	 */
	String statusText;

	// Music controls.
	SeekBar seekBar;

	/**
	 * Drives the blinking of the current time through Audio106398BlinkTask; the pause path starts
	 * it and showCurrentTime stops it.
	 */
	PositionTicker musicControls = new PositionTicker(new Audio106398BlinkTask(this));
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Built when the activity is constructed on the main thread, so every runnable posted here
	 * runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Posted with a one-second delay from updateProgressUi while the service is playing.
	 */
	Runnable seekUpdater = new Audio106398ProgressUpdater(this);

	/**
	 * The trackInfo strings hold the contents of dialog 2. onPrepareDialog hides a section whose
	 * string is null or empty, and all of them are saved in the bundle.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * True while dialog 2 is meant to be open. It controls whether onPrepareDialog fills the view,
	 * whether the scroll offset is saved, and which max age onCreate uses.
	 */
	boolean showingTrackInfo;

	// Audio service connection.
	AudioService audioService;

	/**
	 * Read once in onCreate; -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * The same instance goes to bindService and unbindService, which is what lets onStop release
	 * the binding.
	 */
	private ServiceConnection audioConnection = new Audio106398AudioConnection(this);

	private ServiceConnection cacheConnection = new Audio106398CacheConnection(this);

    /**
     * Null until the cache connection reports. Context actions then fall back to DOWNLOAD or
     * DELETE intents, and isCached answers false.
     */
    AudioCacheService audioCacheService;
	/**
	 * Cleared by onStop after unbinding, so the next onStart binds again.
	 */
	boolean cacheBound;

	// Audio service receiver.
	private Audio106398$AudioServiceReceiver audioServiceReceiver;

	// Ringtone receiver.
	private Audio106398$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Created without a constructor argument; onStart sets its activity field before registering
	 * it.
	 */
	private Audio106398$AudioCacheServiceReceiver cacheServiceReceiver;

	// Playlist manager receiver.
	private Audio106398$PlaylistManagerReceiver playlistManagerReceiver;

	boolean pendingRefresh = false;

	/**
	 * Builds a share/status line for an item, always wrapped in R.string.listening_to. Example:
	 * title "Song", album "A", year "1999", no cast gives "Song (A, 1999)". A link item also gets
	 * " " plus its URI. With no title the URI alone is used, with no brackets. A null item yields
	 * the wrapper around "".
	 */
	private String describeItem(AudioItem item) {
		String s = "";
		if (item != null) {
			s = item.getTitle();
			// An empty title falls back to the URI, and no album, year, cast or share-URI parts
			// are added in that case.
			if ((s == null) || (s.length() <= 0)) {
				String url = item.getUri();
				if (url != null && url.length() > 0)
					s = item.getUri();
				else
					s = "";
			} else {
				String album = item.getAlbum();
				String year = item.getYear();
				String cast = item.getArtist();
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				boolean hasCast = ((cast != null) && (cast.length() > 0));
				// Parts are joined with ", " only between parts that are present, so no leading or
				// trailing commas appear.
				if (hasAlbum || hasYear || hasCast) {
					s += " (";
					if (hasAlbum) {
						s += album;
						if (hasYear)
							s += (", " + year);
						if (hasCast)
							s += (", " + cast);
					} else {
						if (hasYear) {
							s += year;
							if (hasCast)
								s += (", " + cast);
						} else if (hasCast)
							s += cast;
					}
					s += ")";
				}

				// Example: "Song (A, 1999)" for a link item with URI u becomes "Song (A, 1999) u".
				if (item.shouldShareUri()) {
					if (s.length() > 0)
						s += " ";
					s += item.getUri();
				}
			}

		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * type is 1 (ringtone), 2 (notification) or 4 (alarm); any other value throws in
	 * getRingtoneTypeLabel. Each check shows a toast and returns before the service is started.
	 */
	private void setAsRingtone(int position, int type) {
		// Checked before the playlist and the item, so a missing card takes precedence over every
		// other message.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		// An out-of-range position leaves item null and falls to the "could not get selected item"
		// toast.
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item != null) {
			// Example: a live-stream item gets the "unable to set live stream" toast, with the
			// label for the requested type.
			if (item.getTrackType().isLiveStream()) {
				String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			// Inform user that ringtone can't be set on a Wi-Fi-
			// only device.
			if (!isNotVoicePhone() && type == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// The item, the playlist folder and the type go as extras. Results come back as
			// broadcasts, which SetRingtoneReceiver takes.
			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM", item);
			setRingtoneIntent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			setRingtoneIntent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", type);
			startService(setRingtoneIntent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * maxAge is in milliseconds. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
	 */
	private void loadPlaylist(long maxAge) {
		// Start loading playlist in a service.
		Intent pmIntent = new Intent("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.action.LOAD", null, this, Audio106398_PlaylistManager.class);
		// The same file name is used by savePlaylist and expandPlaylist, so loading, saving and
		// expanding all work on one file.
		pmIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106398_playlist.json");
		pmIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		startService(pmIntent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then restores the list
	 * position written by savePosition.
	 */
	void refreshList(ListView list) {
		// A null list makes this a no-op, and the one-time autoplay check is skipped with it.
		if (list == null)
			return;

		// Refresh the playlist.
		if (getListAdapter() == null)
			 setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio106398));
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// Restore the saved last position, if any.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Defaults of 0 and 0 put the first row at the top when nothing was saved.
			int listIndex = settings.getInt("listIndex", 0);
			int listTop = settings.getInt("listTop", 0);
			getListView().setSelectionFromTop(listIndex, listTop);
		}

		// Set state for current track if any.
		if (initialLoad && playlist != null && audioService != null) {
			// With the idle rule, a service already on this list is not restarted. A pending
			// autoplay request starts track 0 regardless.
			boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isAutoPlayRequested()
					|| (audioService.isAutoPlayWhenIdle() && !playingThisPlaylist)) {
				playTrack(0);
			}
			// Cleared whether or not a track was started, so the check runs once per fresh start.
			initialLoad = false;
		}
	}

	// Fills the track info fields from the item and its stream statistics.
	void applyTrackInfo(AudioItem item, AudioResult result) {
		// Compared by reference against the shared empty result.
		if (result != null && result != AudioResult.empty()) {
			String newline = System.getProperty("line.separator");
			// Example: item "Radio X", song "Tune" gives "Radio X", a blank line, then "Tune".
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + newline + newline + result.getSongTitle();
			else
				trackInfoTitle = item.getTitle();
			// Five lines joined by the platform line separator: online or offline, then current
			// and unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(result.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// These are always blank for stream results, so the artist, album and year sections of
		// dialog 2 are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the pending-task state first, so a later save does not persist a finished request.
	 * The dialog update is posted to the main-thread handler.
	 */
	void showTrackInfo(AudioItem item, AudioResult result) {
		decodeTask = null;
		pendingItem = null;
		if (uiHandler == null)
			return;

		uiHandler.post(new Audio106398TrackInfoRunnable(this, item, result));
	}

	/**
	 * Looks the indicator up on each call; a layout without it makes this a no-op.
	 */
	void updateShuffleIndicator(PlayOrder playlistMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null)
			return;

		switch (playlistMode) {
		case SEQUENTIAL:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			break;
		case SHUFFLE:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
			break;
		default:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			break;
		}
	}

	/**
	 * Applies the order to both the activity's playlist and the service's playlist, then persists
	 * it under PLAYLIST_MODE. That is the key getPlaylistMode reads back.
	 */
	private void setPlaylistMode(PlayOrder newMode, String msg) {
		if (playlist != null) {
			playlist.setPlayOrder(newMode);
			if (newMode == PlayOrder.SHUFFLE) {
				// Shuffling happens on every switch to SHUFFLE, so choosing shuffle again reorders
				// the list.
				playlist.shuffle();
			}
		}
		Playlist svcList = null;
		if (audioService != null) {
			svcList = audioService.getPlaylist();
		}
		// Null when the service is unbound or holds no list; then only the activity's list
		// changes.
		if (svcList != null) {
			svcList.setPlayOrder(newMode);
			if (newMode == PlayOrder.SHUFFLE) {
				if (playlist != null) {
					// The service's list is reshuffled only when its order differs from the
					// activity's list.
					if (!svcList.copyShuffleOrder(playlist)) {
						svcList.shuffle();
					}
				} else {
					svcList.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences settings = getSharedPreferences(
				"com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored under the enum name, which getPlaylistMode turns back with valueOf.
				editor.putString("PLAYLIST_MODE",
						newMode.name());
				// commit writes synchronously, so getPlaylistMode sees the new value immediately.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Same lookup rule as updateShuffleIndicator; an unknown mode shows the "off" image.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
			return;

		switch (repeatMode) {
		case OFF:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			break;
		case ONE_TRACK:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
			break;
		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
			break;
		default:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			break;
		}
	}

	/**
	 * Repeat mode goes to the service and the playlist, then is persisted under REPEAT_MODE for
	 * getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode newMode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.setRepeatMode(newMode);
		updateRepeatIndicator(newMode);
		SharedPreferences settings = getSharedPreferences(
				"com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						newMode.name());
				// commit is synchronous, so the repeat-box cycle in onClick reads the new mode on
				// the next tap.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when audio is ready and the
	 * service is playing this playlist.
	 */
	void updatePlayPauseButtons(boolean audioReady) {
		// Example: audioReady true while the service plays another list still shows play, not
		// pause.
		boolean normalTracking = audioReady && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (normalTracking)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (normalTracking)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	boolean isCached(String uri) {
		// Requires a bound cache service and a non-empty URI; the check is whether the cached file
		// exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * A null URI is never new. Otherwise it is new unless it equals the last recorded one.
	 */
	boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Requires the list adapter to be set. The playlist index moves even when the adapter has no
	 * item there or the service is not bound yet.
	 */
	void playTrack(int which) {
		if (playlist != null)
			playlist.setCurrentIndex(which);
		// getItem takes the raw index, so a playlistOffset other than 0 would shift which item is
		// checked.
		AudioItem temp = (AudioItem) getListAdapter().getItem(which);
		if (temp == null)
			return;

		if (audioService == null)
			return;

		// The service always takes this activity's list, replacing whatever it held.
		audioService.setPlaylist(playlist);
		audioService.refresh();
		// Auto-advance is turned off for an explicit user selection.
		audioService.setAutoPlay(false);
		Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		// TRACK_INDEX is the same playlist index that was just set as current.
		svcIntent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", which);
		startService(svcIntent);
		// Clearing the cached view makes updateProgressUi refetch the title from the service.
		trackTitleView = null;
		if (!this.bound) {
			this.bindRequested = true;
			// Flag 1 is BIND_AUTO_CREATE. bindRequested stops onStart from binding a second time.
			bindService(svcIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// When already bound, the progress UI refreshes at once; otherwise it waits for the
			// binding.
			updateProgressUi();
		}
	}

	// Syncs the playlist held by the audio service with a newly loaded one.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// Must run before the comparisons below.
				Playlist.prepareComparison();
				if (!svcPlaylist.isIdenticalTo(playlist)) {
					// A different playlist is left alone, and the service keeps its own list.
					if (!svcPlaylist.isSameAs(newPlaylist))
						return;
					// Example: if the service index is 3 but row 3 no longer holds the service's
					// current item, that item is looked up in newPlaylist instead.
					int position = svcPlaylist.getCurrentIndex();
					// The service index is trusted only if it still points at the service's
					// current item. Otherwise the item is searched for in the new list by
					// identity, then by URI; -1 means not found.
					if (position == -1
							|| !AudioItem.areSame(svcPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							position = newPlaylist.indexOf(current);
							if (position == -1) {
								position = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							position = -1;
						}
					}
					// An index of -1 or one out of range is not applied.
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				// The new list takes the service's playback state, so row indicators match what is
				// playing.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service held no list, so an empty service adopts the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * One Toast is reused, so rapid messages replace each other instead of queueing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to labels. Context-menu groups 1, 2 and 3 map to these three
	 * types.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {

		case 1:
			return getString(R.string.ringtone);

		case 2:
			return getString(R.string.notification_sound);

		case 4:
			return getString(R.string.alarm_sound);
		}

		// Any type other than 1, 2 or 4 ends here, for example 3.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Looks up and caches the total-time view lazily; does nothing if the layout lacks it.
	 */
	private void setTotalTimeText(String text) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null)
			this.timeTotalView.setText(text);
	}

	/**
	 * Same lazy lookup, for the current-time view; also called from the service receiver.
	 */
	final void setCurrentTimeText(String text) {
		if (this.timeCurrentView == null)
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (this.timeCurrentView != null)
			this.timeCurrentView.setText(text);
	}

	/**
	 * Rebuilds the playlist through the playlist manager service. The placeholder list is handed
	 * over through the manager's static holder before the service starts. The spinner stays until
	 * a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	final void expandPlaylist() {
		Intent pmIntent = new Intent("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106398_PlaylistManager.class);
		// Unlike onCreate, no tracks are set here; the track arrays travel to the manager as
		// resource ids in the intent.
		Playlist tempList = new PlaylistExpander(this).setFolder("Audio106398/playlist_556650_532887_106398").setLoadMode(PlaylistLoadMode.AUTOMATIC).
				setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
		// If nothing can be built, the manager is never started and the existing list is redrawn.
		if (tempList != null) {
			// Must happen before startService, because the manager reads the list from this
			// holder.
			Audio106398_PlaylistManager.setCurrentPlaylist(tempList);
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
			return;
		}
		// The four array ids match the ones onCreate uses, so an expanded list describes the same
		// tracks as a fixed one.
		pmIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106398_track_files);
		pmIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106398_track_titles);
		pmIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106398_track_descriptions);
		pmIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106398_track_types);
		pmIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106398_playlist.json");
		pmIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		showRefreshProgress();
	}

	/**
	 * statusText is kept even when the view is missing, so it can be saved and restored.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Reads the persisted mode, defaulting to OFF. valueOf throws if the stored name is not a
	 * RepeatMode constant. The fallbacks below are reached only when no preferences object is
	 * returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String modeAsString = settings.getString(
					"REPEAT_MODE",
					RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeAsString);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getRepeatMode();
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String modeAsString = settings.getString(
					"PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name());
			mode = PlayOrder.valueOf(modeAsString);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlayOrder();
			else if (audioService != null)
				mode = audioService.getPlayOrder();
			else
				mode = PlayOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its pixel offset from the top; refreshList restores them.
	 * These go in the activity-private preferences, not the shared mode file.
	 */
	private void savePosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// Playback state and current index are written too, but refreshList reads back
					// only the two scroll values.
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * isSameAs decides the match, so a reloaded copy of the same list still counts. False before
	 * binding or loading.
	 */
	final boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	// Stops the blinking of the current time and shows it.
	void showCurrentTime() {
		if (musicControls != null && timeCurrentView != null) {
			musicControls.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true when no telephony manager is available or the device has a voice phone type.
	 */
	private boolean isNotVoicePhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The share text prefers the service's now-playing text when prepared, plus the URI for link
	 * tracks. Next comes the playlist's current item, then the app name. A now-playing text equal
	 * to R.string.no_track is not shared.
	 */
	private Intent createShareIntent() {
		String shareMsg = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null
					&& trackTitle.length() > 0
					&& !trackTitle
							.equals(getString(R.string.no_track)))
				shareMsg = getString(R.string.listening_to,
						trackTitle);
			// The URI is appended even when no title was added, so a link track with no text
			// shares just its URI.
			AudioItem track = audioService.getCurrentItem();
			if (track != null && track.shouldShareUri()) {
				if (shareMsg.length() > 0)
					shareMsg += " ";
				shareMsg += track.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1)
			shareMsg = describeItem(playlist.getCurrentItem());
		// Example: no service and no current index leave shareMsg empty, so the app name is used.
		if (shareMsg.length() == 0) {
			shareMsg = getString(R.string.listening_to,
					ActivityUtils.getAppName(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
		return shareIntent;
	}

	/**
	 * Before the options menu exists there is no item to animate, so the request is deferred
	 * through startProgressWhenReady.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * Also finds the seek bar again after onStop cleared the reference.
	 */
	void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	final void hideRefreshProgress() {
		// Also cancels a deferred request, so a later menu creation does not start the spinner.
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again each time because onStop clears the reference. Controls are
	 * enabled only while the service is on this playlist.
	 */
	final void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// The duration is the maximum, so progress values are in the same units as
				// getCurrentPosition.
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				// A position or duration of -1 is shown as "0:00".
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				if (total != -1) {
					setTotalTimeText(TimeFormatter.format(total));
				} else
					setTotalTimeText("0:00");
				// Starts the repeating position update only while playing; a paused or
				// prepared-but-idle track is drawn once.
				if (audioService.isPlaying())
					seekBar.postDelayed(seekUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is attached on every call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new Audio106398SeekListener(this));
			// The pause button shows only while the service is actually playing.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
		}
	}

	/**
	 * The playlist goes to the manager through its static holder, which must be set before
	 * startService.
	 */
	final void savePlaylist() {
		Intent pmIntent = new Intent("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.action.SAVE", null, this, Audio106398_PlaylistManager.class);
		pmIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106398_playlist.json");
		// Set before startService, because the manager reads the list from this holder.
		Audio106398_PlaylistManager.setCurrentPlaylist(playlist);

		startService(pmIntent);
		
	}

	// Starts blinking the current time while paused.
	void blinkCurrentTime() {
		if (musicControls != null)
			musicControls.startBlinking();
	}

	// Restarts the cache state task; runs at the end of every audio service connect.
	static void onPlaybackBound(Audio106398 activity) {
		// cancel(true) may interrupt the old task. A new object is needed because an AsyncTask can
		// execute only once.
		if (activity.loadTask != null)
			activity.loadTask.cancel(true);
		activity.loadTask = new Audio106398CacheRefreshTask();
		// The activity is set before execute, so the task never starts without it.
		activity.loadTask.activity = activity;
		activity.loadTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper runs before super, which may finish the activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * When the service is on another playlist, Prev and Next only move this playlist's cursor and
	 * redraw the list. Nothing is sent to the service.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int resId = view.getId();
		if (resId == R.id.play) {
			if (audioService != null) {
				// Play always pushes this activity's list to the service first, taking over from
				// any other list.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the service is asked for track 0.
				svcIntent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				// PLAYER_TYPE 0 matches the value onStart sends when binding.
				svcIntent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
				startService(svcIntent);
			}
		} else if (resId == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (resId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (resId == R.id.prev) {
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				// moveToPrevious moves only the cursor; the adapter redraw shows the new current
				// row.
				playlist.moveToPrevious();
				BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (resId == R.id.next) {
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.moveToNext(NextReason.MANUAL);
				BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (resId == R.id.indicator_shuffle_box) {
			// The shuffle box toggles. The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back
			// to OFF.
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
				setPlaylistMode(PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (resId == R.id.indicator_repeat_box) {
			// An unknown mode matches no case, so the tap does nothing.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The item id is the raw list position (see onCreateContextMenu), and the group id selects the
	 * action. onCreateContextMenu adds only groups 1, 2, 3, 4 and 6.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		// An id of -1 carries no position and goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// Invalid positions are handled by each branch, through isValidIndex or a null item.
		int position = itemId + this.playlistOffset;
		// Each group must match the one onCreateContextMenu used when it added the item.
		switch (item.getGroupId()) {
		case 1:
			if (this.ringtoneEnabled) {
				// Group 1 becomes ringtone type 1, group 2 type 2, and group 3 type 4.
				setAsRingtone(position, 1);
			}
			break;
		case 2:
			if (this.notificationEnabled) {
				setAsRingtone(position, 2);
			}
			break;
		case 3:
			if (this.alarmEnabled) {
				setAsRingtone(position, 4);
			}
			break;
		case 4:
			if (this.shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						String shareTitle = describeItem(track);
						if (shareTitle.length() == 0)
							shareTitle = getString(R.string.listening_to,
									ActivityUtils.getAppName(this, themeId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(position);
				if (infoItem != null) {
					infoItem.getTrackType().isLiveStream();
					// Stored before showDialog, because onPrepareDialog reads pendingItem to start
					// the fetch.
					pendingItem = infoItem;
					// Opens the progress dialog; onPrepareDialog for id 3 starts the metadata
					// fetch for pendingItem.
					showDialog(3);
				}
			}
			break;
		case 11:
			if (playlist == null) {
				break;
			}
			AudioItem item1 = playlist.getItem(position);
			// Example: a non-downloadable item, or a live stream, is skipped without a toast.
			if (item1 == null || !item1.isDownloadable())
				break;
			if (item1.getTrackType().isLiveStream()) {
				break;
			}
			// If the cache service is bound it is called directly. Otherwise the same request goes
			// by intent, with AUTOPLAY true for group 11 and false for group 12.
			if (audioCacheService != null) {
				audioCacheService.startDownload(item1.getUri(), false, true);
			} else {
				Intent cacheIntent = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", item1.getUri());
				cacheIntent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", true);
				startService(cacheIntent);
			}
			break;
		case 12:
			if (playlist == null) {
				break;
			}
			AudioItem item2 = playlist.getItem(position);
			if (item2 == null || !item2.isDownloadable())
				break;
			if (item2.getTrackType().isLiveStream()) {
				break;
			}
			if (audioCacheService != null) {
				audioCacheService.startDownload(item2.getUri(), false, false);
			} else {
				Intent cacheIntent = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", item2.getUri());
				cacheIntent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			break;
		case 13:
			// Cancelling needs the bound service; unlike download and delete, there is no intent
			// fallback.
			if (playlist == null || audioCacheService == null) {
				break;
			}
			AudioItem item3 = playlist.getItem(position);
			if (item3 == null)
				break;
			audioCacheService.cancelDownload(item3.getUri());
			break;
		case 14:
			// Groups 14 and 15 both play the track at this position through playTrack.
			playTrack(position);
			break;
		case 15:
			playTrack(position);
			break;
		case 16:
			if (audioService == null || playlist == null)
				break;
			// Pause, stop and restart act only on the track the service is playing from this
			// playlist.
			boolean isThisPlaylist = playlist.isSameAs(audioService
					.getPlaylist())
					&& playlist.isCurrentIndex(position);
			if (isThisPlaylist) {
				// refresh and setAutoPlay(false) run before each intent, as in playTrack.
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
			break;
		case 17:
			if (audioService == null || playlist == null)
				break;
			boolean isThisPlaylistLong = playlist.isSameAs(audioService
					.getPlaylist())
					&& playlist.isCurrentIndex(position);
			if (isThisPlaylistLong) {
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
			break;
		case 18:
			if (audioService == null || playlist == null)
				break;
			boolean updated = false;
			boolean isThisPlaylistInteger = playlist.isSameAs(audioService
					.getPlaylist())
					&& playlist.isCurrentIndex(position);
			if (isThisPlaylistInteger) {
				audioService.refresh();
				audioService.setAutoPlay(false);
				// Restarting also resets the cached resume position. Without a playing match only
				// the saved position is reset.
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(position), 0);
				}
				updated = true;
			} else if (audioCacheService != null) {
				audioCacheService.setProgress(playlist.getItemUri(position), 0);
				updated = true;
			}
			if (!updated)
				break;
			// Redrawn so the row shows the reset position.
			BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
			break;
		case 19:
			if (playlist == null) {
				break;
			}
			AudioItem item4 = playlist.getItem(position);
			if (item4 == null)
				break;
			if (audioCacheService != null) {
				// When the service is bound the call is direct; otherwise a DELETE intent carries
				// the URI.
				audioCacheService.deleteItem(item4.getUri());
			} else {
				Intent cacheIntent = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", item4.getUri());
				startService(cacheIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the music-controls stub is inflated before the lookups of title, buttons and
	 * seek bar below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated view's own id, so later lookups by R.id find the controls.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				// When inflation gives null, the stub is hidden and the control lookups below find
				// nothing and are skipped.
				musicControls.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) view.findViewById(R.id.track_title);		
				if (trackTitle != null) {
					try {
						// A parse failure leaves the default text colour.
						int color = Color.parseColor("#bebebe");
						trackTitle.setTextColor(color);
					} catch (IllegalArgumentException e) {}
				}
			}
		}

		// Play and pause both route through onClick; only one of them is visible at a time.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) b.setOnClickListener(this);
		View box = findViewById(R.id.indicator_shuffle_box);
		if (box != null) box.setOnClickListener(this);
		box = findViewById(R.id.indicator_repeat_box);
		if (box != null) box.setOnClickListener(this);

		// Set up custom values from the generic properties.
		if (this.themeId == -1)
			this.themeId = ActivityUtils.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean isHome = sharedInstance.shouldUseHomeAsUp(this, "classic");
			ActivityUtils.setupActionBar(actionBar, false, isHome);
			ActivityUtils.applyActionBarTheme(this, actionBar, this.themeId);
		}

		ListView list = getListView();
		// Long presses on rows open the menu that onCreateContextMenu builds.
		registerForContextMenu(list);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio106398_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB colour: alpha 0x7F, about half opacity, over dark gray.
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			// Restored before loading, so the max age below can depend on it.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Enables the one-time auto-play in refreshList only for a fresh start.
		initialLoad = (savedInstanceState == null);

		// If the manager is already loading or expanding, a result broadcast will deliver the
		// playlist, so nothing new is started.
		if (!Audio106398_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio106398_track_types, R.array.Audio106398_track_files);
			// A fixed playlist is built synchronously from the resource arrays. An expandable one
			// is loaded from the saved JSON file in the background.
			if (!playlistExpandable) {
				Playlist tempList = new PlaylistExpander(this).setFolder("Audio106398/playlist_556650_532887_106398")
						.setTracks(this, R.array.Audio106398_track_files, R.array.Audio106398_track_titles,
						R.array.Audio106398_track_descriptions, R.array.Audio106398_track_types).
						setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
				// A fixed list is ready at once, so refreshList and the indicators run here rather
				// than waiting for a broadcast.
				playlist = tempList;
				refreshList(list);
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			} else {
				needRefreshAction = true;
				long maxAge = 86400000L;
				// Uses a max age of 0 instead of one day when the track-info dialog is being shown
				// or restored.
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0L;
				}
				// The result arrives later in PlaylistManagerReceiver, which sets playlist and
				// redraws the list.
				loadPlaylist(maxAge);
			}
		} else {
			// After recreation the restored flags are kept; they are recomputed only on a fresh
			// start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio106398_track_types, R.array.Audio106398_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio106398_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
		// The content layout is handed to the helper after the list and controls are set up.
		ActivityLifecycleHelper.onCreate(this, layout);
		ActivityHelper.onCreate(this);

		WindowManager wManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wManager.getDefaultDisplay();
		if (display != null) {
			// Stored for the lifetime of this instance.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Menu item ids carry the raw list position; onContextItemSelected adds playlistOffset again.
	 * The ringtone entry appears only on devices with a voice phone type.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Example: with playlistOffset 0, row 2 gives playlist index 2; the menu ids keep the raw
		// 2.
		int positionAdjusted = info.position + playlistOffset;
		if (playlist == null || !playlist.isValidIndex(
				positionAdjusted))
			return;
		AudioItem item = playlist.getItem(positionAdjusted);
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			// Group 6 is track info and is added only when the item exists.
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isNotVoicePhone())
			menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		// Groups 1 to 4 must match the cases in onContextItemSelected.
		if (shareEnabled)
			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dialog ids: 0 is About, 2 is track info, 3 is the "getting track info" progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			// OK and cancel both lead to listeners that close the dialog's shown state.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Audio106398ClickListener(this))
					.setOnCancelListener(new Audio106398CancelListener(this));
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio106398CancelTaskListener(this));
			break;
		case 1:
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareProviderEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider sp = (ShareActionProvider) item
						.getActionProvider();
				if (sp != null) {
					sp.setShareHistoryFileName("share_history.xml");
					// The share intent is built once here, from the state at menu creation.
					sp.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Default items are inflated after the share item, so they follow it in the menu.
		mi.inflate(R.menu.default_options_menu, menu);
		
		// The refresh action exists only for expandable playlists; a deferred spinner request is
		// honoured here.
		if (needRefreshAction) {
			// This item is what showRefreshProgress turns into a spinner.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Returns the superclass result, so the menu is shown as it decides.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running track-info task and drops references to the service and the background
	 * image.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
        // Cancelled after super.onDestroy, so a late result cannot reach pendingItem.
        if (decodeTask != null) {
            decodeTask.cancel(true);
            decodeTask = null;
        }
		pendingItem = null;
		// Only the reference is dropped; onStop has already unbound.
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int adjustedPosition = position + this.playlistOffset;
		// Negative adjusted positions are ignored, but the click still reaches the superclass.
		if (adjustedPosition >= 0)
			playTrack(adjustedPosition);

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean shouldReturnTrue = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			shouldReturnTrue = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so refreshList can restore it when the expanded
			// list arrives.
			savePosition();
			expandPlaylist();
			shouldReturnTrue = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			shouldReturnTrue = true;
			break;
		// The shuffle choices leave shouldReturnTrue false, so the item is still passed to
		// ActivityUtils and the superclass after the mode is applied.
		case R.id.shuffle_mode_on:
	        // Passes no message, so no toast is shown for menu choices.
	        setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		// Repeat choices take effect only when a playlist is loaded.
		case R.id.repeat_mode_off:
	        if (playlist != null) {
	        	setRepeatMode(RepeatMode.OFF, null);
	        	shouldReturnTrue = true;
	        }
	        break;
		case R.id.repeat_mode_single:
	        if (playlist != null) {
	        	setRepeatMode(RepeatMode.ONE_TRACK, null);
	        	shouldReturnTrue = true;
	        }
	        break;
		case R.id.repeat_mode_all:
	        if (playlist != null) {
	        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        	shouldReturnTrue = true;
	        }
	        break;
		// This always shows the "no current track" toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				// The row of the service's current track, when the service holds this playlist.
				int current = isPlayingThisPlaylist() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
				if (current != -1) {
					// Subtracting the offset turns the playlist index back into a row.
					getListView().setSelection(current - playlistOffset);
					shouldReturnTrue = true;
					break;
				}
			}
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			shouldReturnTrue = true;
			break;
		}

		// Later handlers run only when this switch did not handle the item.
		if (shouldReturnTrue
				|| ActivityUtils.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// Saving in onPause keeps the list position even if the process is later killed.
		savePosition();
		retainingConfiguration = false;
	}

	/**
	 * For id 2, each section (artist, album, year, stream stats, description) is hidden with its
	 * heading and divider when its text is null or empty. For id 3, the matching background task
	 * is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Skipped unless the dialog is meant to be open and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows "track has no title" instead of hiding the
					// section.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView sc = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sc != null) {
							// Posted so the saved scroll offset is applied after the dialog lays
							// out.
							sc.post(new Audio106398ScrollTask(this, sc));
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = this.pendingItem;
			if (item != null) {
				// A live stream is fetched over the network unless its URI equals lastBadHtml. In
				// that case info is shown at once with an empty result.
				if (item.getTrackType().isLiveStream()) {
					if (isNewBadHtml(item.getUri())) {
						this.pendingItem = item;
						Audio106398ItemListener callback = new Audio106398ItemListener(this, item);
						HtmlFetchTask task = new HtmlFetchTask(callback);
						this.decodeTask = task;
						task.execute(new String[] { item.getUri() });
					} else {
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					this.pendingItem = item;
					Audio106398InfoCallback callback = new Audio106398InfoCallback(this, item);
					// Asset paths are relative to the playlist folder. Example: folder "audio",
					// URI "a.mp3" gives "audio/a.mp3".
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(callback);
						this.decodeTask = task;
						try {
							String fullPath = item.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : "Audio106398/playlist_556650_532887_106398";
							if (audioFolder != null && !"".equals(audioFolder)) {
								fullPath = audioFolder + "/" + fullPath;
							}
							// openFd throws IOException for a missing asset, which is handled
							// below.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						} catch (IOException e) {
							// On failure both fields are cleared, so a later save does not
							// refetch.
							e.printStackTrace();
							this.decodeTask = null;
							this.pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio106398ShowTrackTask(this, item));
							}
						}
					} else {
						// Items that are neither streams nor assets go by URI to LocalLoadTask.
						LocalLoadTask task = new LocalLoadTask(callback);
						this.decodeTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else if (uiHandler != null) {
				// With no pending item, only an error toast is posted.
				uiHandler.post(new Audio106398ErrorToast(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the persisted mode. An unexpected repeat mode
		// shows as off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				PlayOrder playlistMode = getPlaylistMode();
				// Any order other than SEQUENTIAL checks the "on" item.
				MenuItem subMenuItem = subMenu.findItem(playlistMode == PlayOrder.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int subMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					subMenuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subMenuItemId = R.id.repeat_mode_all;
					break;
				default:
					subMenuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Expand or reload the playlist if required.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			// EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
			// leaves the list as it is.
			PlaylistStatus status = Audio106398_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied and cleared in onResume, so the list state is restored once.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			// Applied once, then cleared so a later resume does not jump back.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that state is being retained across a configuration change; onPause resets it.
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Keys written here must match those read in onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in the field, which onResume applies if it is not cleared first.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Written only when present, so onCreate reads null otherwise.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the track-info dialog is open.
		if (showingTrackInfo && trackInfoView != null) {
			View sc = trackInfoView.findViewById(R.id.scrollview);
			if (sc != null) {
				trackInfoScrollY = sc.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActivityUtils.refreshActionBarTheme(getSupportActionBar(), themeId);
		// Read again on each start, so a preference change made elsewhere is picked up.
		playlistMode = PodcastPreferences.getPlaybackMode(this);

		// Bind to the audio cache service first, so the cache task the audio
		// connection starts finds it.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Bind to the audio service.
		if (!bound && !bindRequested) {
			// Set before bindService, so a second onStart before the connection reports does not
			// bind again.
			bindRequested = true;
			Intent svcIntent = new Intent(
					"com.dorvanor.cheb.mami.audio.action.START", null, this,
					AudioService.class);
			svcIntent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE",
					0);
			bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Register to receive events from the audio service.
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.dorvanor.cheb.mami.broadcast.STATE_CHANGED");
			iFilter.addAction("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.dorvanor.cheb.mami.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each receiver is created only when null. onStop nulls them all, so each start
			// registers each receiver once.
			audioServiceReceiver = new Audio106398$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, iFilter);
		}

		// Register to receive ringtone status events.
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.dorvanor.cheb.mami.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio106398$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, iFilter);
		}

		// Register to receive events from the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.dorvanor.cheb.mami.Audio106398.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio106398$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, iFilter);
		}

		// Register to receive events from the audio cache service.
		if (cacheServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.dorvanor.cheb.mami.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADING");
			iFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.SAVED");
			iFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.ERROR");
			iFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// The receiver has no constructor argument, so its activity field is set before
			// registering; a broadcast never finds it null.
			cacheServiceReceiver = new Audio106398$AudioCacheServiceReceiver();
			cacheServiceReceiver.activity = this;
			registerReceiver(cacheServiceReceiver, iFilter);
		}
		
		// Runs even before binding; without a service it only disables the seek bar.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Don't save the playlist here if it's in the middle
		// of saving or expanding.
		if (playlistExpandable
				&& !Audio106398_PlaylistManager.isSaving(this)) {
			// Saved only for expandable lists, because a fixed list is rebuilt from resources in
			// onCreate.
			savePlaylist();
		}

		if (loadTask != null) {
			// Cancelled first; a new task comes from the next onPlaybackBound.
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbind from audio service.
		if (bound || bindRequested) {
			// bindRequested alone is enough to unbind, because the binding was requested even if
			// the connection has not reported yet.
			unbindService(audioConnection);
			bound = false;
			bindRequested = false;
		}

		// Unbind from audio cache service.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister from audio service events.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister from ringtone events.
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		// Unregister from playlist manager events.
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Unregister from audio cache service events.
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// These view references are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		// Also drops a deferred spinner request. onRestart reads the manager status again.
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	/**
	 * Empty body, so leaving the screen by a user action runs no extra work here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
