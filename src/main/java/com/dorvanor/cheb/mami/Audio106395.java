/*
 * Runs the player screen for one fixed playlist. It shows a track list, play, pause, previous and
 * next controls, shuffle and repeat toggles, a seek bar and a track-info dialog. The playlist is
 * either built directly from resource arrays or, when expandable, loaded and expanded by the
 * playlist manager service, whose broadcasts reach the manager receiver. Playback lives in the
 * bound audio service. The screen sends it intents and mirrors its state through the service
 * receiver and the static helpers at the end, which the receivers, connections and tasks call.
 * Shuffle and repeat are stored in shared preferences and read back on each query, and onStart and
 * onStop set up and release bindings and receivers.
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
import android.text.format.DateUtils;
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
import android.widget.ListAdapter;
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

public class Audio106395 extends SherlockListActivity implements View.OnClickListener {
	
	static boolean enabled = true;
	
	/**
	 * Shared by all instances. Its shouldUseHomeAsUp answer goes to setupActionBar in onCreate.
	 */
	private static HomeUpHelper actionBarHelper = new HomeUpHelper();
	
	/**
	 * Display rotation read at the end of onCreate, and -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * List scroll state taken from the bundle in onRestoreInstanceState. It is applied once in
	 * onResume and then cleared, so a later resume keeps the current scroll.
	 */
	private Parcelable listState;

	/**
	 * Keeps the refresh menu item only for expandable playlists. It is saved and restored through
	 * the bundle.
	 */
	private boolean needRefreshAction;
	private MenuItem menuRefreshItem;
	/**
	 * Records a spinner request made before the menu item existed. onCreateOptionsMenu then starts
	 * the spinner.
	 */
	private boolean progressWhenActionReady;

	/**
	 * The inflated layout of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * The last location stored as not worth fetching again. hasHtmlChanged compares live-stream
	 * locations against it. The field is volatile, so a write from another thread is seen by the
	 * main thread.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	/**
	 * The running metadata fetch. onDestroy cancels it, and postTrackInfo clears it when a result
	 * is posted.
	 */
	AsyncTask metadataTask;
	/**
	 * The item whose info is being fetched. Non-null means a fetch is pending. It is saved in the
	 * bundle, and onCreate then treats the info as showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * Texts shown by dialog 2. An empty or null field hides its heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean retainingInstance;

	/**
	 * -1 means not yet resolved. onCreate fills it once from ActivityUtils, and it is also used
	 * for the share fallback text.
	 */
	int themeId = -1;
	
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	
	/**
	 * The playlist shown in the list. The manager receiver replaces it on load or expand, and it
	 * is passed to the audio service whenever this screen plays.
	 */
	Playlist playlist;
	PlaylistLoader playlistTask;
	private Audio106395$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The cache-state task. At most one is live, because refreshPlayerState cancels the old task
	 * before starting a new one, and onStop cancels it.
	 */
	private CacheStateTask loadTask;
	/**
	 * True when the track arrays need the playlist manager to expand them. It is set in onCreate
	 * or restored from the bundle, and it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start. The first list update with a service bound may then autoplay,
	 * and it clears the flag.
	 */
	boolean initialLoad;
	/**
	 * Added to a list position to get a playlist index, and subtracted again when scrolling to the
	 * current track.
	 */
	private int listOffset;
	/**
	 * One reused toast, so quick toggles replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Runs its checks in order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and for the ringtone type only, the device has
	 * telephony. The first check that fails shows its own toast. Passing all of them starts
	 * SetRingtoneService with the item, the playlist folder and the type, and the result comes
	 * back as a broadcast.
	 */
	private void setAsRingtone(final int element, final int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem selectedItem;
				if (playlist.isValidIndex(element)) {
					selectedItem = playlist.getItem(element);
				}
				else {
					selectedItem = null;
				}
				if (selectedItem != null) {
					if (selectedItem.getTrackType().isLiveStream()) {
						// ringtoneTypeName throws for any type other than ringtone, notification
						// or alarm. Every caller here passes one of those three.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, with ageMillis as the maximum-age
	 * extra. onCreate passes 0 while track info is showing or pending, and a day otherwise. The
	 * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long ageMillis) {
		final Intent loadIntent = new Intent("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.action.LOAD", null, this, Audio106395_PlaylistManager.class);
		loadIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106395_playlist.json");
		loadIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise gives it the new playlist. It then restores
	 * the scroll position that saveListPosition stored. A null list view skips everything,
	 * including autoplay.
	 */
	private void updateListAdapter(final ListView listView) {
		if (listView != null) {
			final ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio106395));
			}
			else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// Defaults of 0 scroll to the top when no position has been saved yet.
				final int position = settings.getInt("listIndex", 0);
				final int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}
			// Autoplay is decided once, on the first update that has both a playlist and a
			// service. Track 0 plays when the service asks for autoplay, or when it autoplays on
			// idle and does not already hold this playlist. For example, a service holding another
			// playlist with autoplay-when-idle on starts this one at track 0.
			if ((initialLoad) && (playlist != null) && (audioService != null)) {
				final boolean wasPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isAutoPlayRequested()) || ((audioService.isAutoPlayWhenIdle()) && (wasPlayingCurrentPlaylist == false))) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}
	
	/**
	 * Builds the share text. For example, title "Show", song "Tune", no album and artist "Band"
	 * gives "Show (Tune, Band)", wrapped in listening_to. The location is appended when
	 * shouldShareUri is true. An item with no title uses its location alone, and a null item
	 * formats an empty string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.getTitle();
			if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
				final String title = item.getYear();
				final String album = item.getAlbum();
				final String artist = item.getArtist();
				final boolean hasTitle = ((title != null) && (title.length() > 0));
				final boolean hasAlbum = ((album != null) && (album.length() > 0));
				final boolean hasArtist = ((artist != null) && (artist.length() > 0));
				if (hasTitle || hasAlbum || hasArtist) {
					nowPlaying += " (";
					if (hasTitle) {
						nowPlaying += title;
						if (hasAlbum) {
							nowPlaying += (", " + album);
						}
						if (hasArtist) {
							nowPlaying += (", " + artist);
						}
					}
					else if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += (", " + artist);
						}
					}
					else if (hasArtist) {
						nowPlaying += artist;
					}
					nowPlaying += ")";
				}
				if (item.shouldShareUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			}
			else {
				final String location = item.getUri();
				if ((location != null) && (location.length() > 0)) {
					nowPlaying = item.getUri();
				}
				else {
					nowPlaying = "";
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}
	
	/**
	 * Returns false for null and for a value equal to lastBadHtml. A live stream's location is
	 * therefore fetched again only when it differs from the last one stored there.
	 */
	private boolean hasHtmlChanged(final String html) {
		boolean changed = (html != null);
		if ((changed) && (html.equals(lastBadHtml))) {
			changed = false;
		}
		return changed;
	}
	
	/**
	 * Clears the pending fetch first, so a finished fetch no longer counts as pending in
	 * onSaveInstanceState. The handler was created with the activity on its thread, so the
	 * runnable runs there with the item and result.
	 */
	private void postTrackInfo(final AudioItem item, final AudioResult result) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Audio106395PlayTrackRunnable(this, item, result));
		}
	}

	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(final PlayOrder playOrder) {
		final ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playOrder) {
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
	 * Applies the order to both the local playlist and the service's playlist. The service copy is
	 * reshuffled only when copyShuffleOrder cannot give it the order of the local playlist, which
	 * was shuffled just above.
	 */
	private void setPlaylistMode(final PlayOrder playOrder, final String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist; 
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				boolean isSame;
				if (playlist != null) {
					isSame = servicePlaylist.copyShuffleOrder(playlist);
				}
				else {
					isSame = false;
				}
				if (isSame == false) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playOrder);
		// Stored under PLAYLIST_MODE, so getPlaylistMode returns it on each later query, including
		// after a reload or restart.
		final SharedPreferences settings = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		// A null or empty text, as the options menu passes, changes the mode silently.
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Any mode outside the three known ones shows the off icon.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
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
	 * The service gets the mode directly, and the local playlist gets it too. It is stored under
	 * REPEAT_MODE for getRepeatMode and shown on the indicator.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences settings = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Exactly one of the two buttons is visible when both exist. Pause shows only while this
	 * screen's playlist is playing in the service, and play otherwise, so a service playing
	 * another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean showPause = ((isPlaying) && (isPlayingCurrentPlaylist()));
		// The buttons are looked up once and cached in the fields, which onCreate also fills.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Marks the index as current, hands the playlist to the service, turns the service's autoplay
	 * off and starts its play action for that index. With no bound service nothing plays, though
	 * the current index has still moved.
	 */
	private void playTrack(final int trackIndex) {	
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The row is read from the adapter at the playlist index, so the adapter must already be
		// set. A null row skips playback.
		final AudioItem listItem = (AudioItem)getListAdapter().getItem(trackIndex);
		if (listItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar set the title again
				// from the service's now-playing text.
				trackTitleView = null;
				// bindRequested marks the bind so that onStop unbinds it even before the
				// connection reports in.
				if (boundToService == false) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/* Application state */
	boolean boundToService = false;
	/**
	 * Set once bindService has been called for the audio service. onStop unbinds when either flag
	 * is set, then clears both.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Switches for the context-menu entries, checked both when the menu is built and when an entry
	 * is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Callers check it for null before use, and onDestroy clears it.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;

	/**
	 * Created on the thread that builds the activity. Track-info results and failures are posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	
	boolean resumeOnStart = false;
	
	/**
	 * Drives the blinking of the current time while paused, through startBlinking and
	 * stopBlinking.
	 */
	PositionTicker updater = new PositionTicker(new Audio106395BlinkRunnable(this));
	/**
	 * Posted on the seek bar one second ahead by updateSeekBar while the service plays.
	 */
	Runnable progressUpdater = new Audio106395ProgressRunnable(this);

	/* View holders */
	private TextView trackTitleView;
	TextView timeCurrentView;
	private TextView timeTotalView;
		
	/* Service bindings */
	private ServiceConnection audioServiceConnection = new Audio106395PlayerServiceConnection(this);

	private ServiceConnection cacheServiceConnection = new Audio106395CacheServiceConnection(this);

	/* Receive service state changes */
	private Audio106395$AudioServiceReceiver audioServiceReceiver;

	private Audio106395$SetRingtoneReceiver setRingtoneReceiver;
	private Audio106395$AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * The last text given to setTrackTitle. It is saved in the bundle, restored in onCreate and
	 * compared with the no-track string by the receiver.
	 */
	String statusText;
	
	/**
	 * Looked up again by updateSeekBar and resetSeekBar and cleared in onStop, so the receiver's
	 * null checks skip it while stopped.
	 */
	SeekBar seekBar;
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				// Play always hands the service this playlist first and asks for its current
				// index, or 0 with no playlist. Pressing play therefore switches the service to
				// this screen's list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", playlist.getCurrentIndex());
					}
					else {
						intent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service holds this playlist, previous and next go to the service.
				// Otherwise only the playlist's current index moves and the rows are redrawn, with
				// nothing played.
				if (isPlayingCurrentPlaylist()) {
					// isPlayingCurrentPlaylist is true only with a non-null service, so this call
					// always has one.
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					final BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(NextReason.MANUAL);
					final BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				final RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean handled;
		final int position = item.getItemId();
		if (position != -1) {
			handled = true;
			// For example, position 4 with listOffset 0 acts on playlist index 4.
			final int targetIndex = listOffset + position;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						setAsRingtone(targetIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled) {
						setAsRingtone(targetIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled) {
						setAsRingtone(targetIndex, RingtoneManager.TYPE_ALARM); 
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							final AudioItem shareItem = playlist.getItem(targetIndex);
							if (shareItem != null) {
								String nowPlaying = buildNowPlayingText(shareItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem trackInfoItem = playlist.getItem(targetIndex);
						if (trackInfoItem != null) {
							trackInfoItem.getTrackType().isLiveStream();
							// onPrepareDialog reads this field when dialog 3 is shown and picks
							// the fetcher from it.
							this.trackInfoItem = trackInfoItem;
							/* Dialog 3 fetches the track info. */
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						final AudioItem cacheItem = playlist.getItem(targetIndex);
						if (cacheItem != null) {
							// Only downloadable items that are not live streams are cached. The
							// bound cache service is called directly; otherwise an intent starts
							// the service with the location and the autoplay flag. Group 11 asks
							// for autoplay after the download and group 12 does not.
							if ((cacheItem.isDownloadable()) && (cacheItem.getTrackType().isLiveStream() == false)) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(cacheItem.getUri(), false, true);
								}
								else {
									final Intent intent = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", cacheItem.getUri());
									intent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem cacheItem = playlist.getItem(targetIndex);
						if (cacheItem != null) {
							if ((cacheItem.isDownloadable()) && (cacheItem.getTrackType().isLiveStream() == false)) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(cacheItem.getUri(), false, false);
								}
								else {
									final Intent intent = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", cacheItem.getUri());
									intent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service, and with none bound nothing is
					// sent.
					if ((playlist != null) && (audioCacheService != null)) {
						final AudioItem cacheItem = playlist.getItem(targetIndex);
						if (cacheItem != null) {
							audioCacheService.cancelDownload(cacheItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(targetIndex);
					break;
				case 15:
					playTrack(targetIndex);
					break;
				case 16:
					if ((audioService != null) && (playlist != null)) {
						// Pause acts only when the chosen row is the current track of a playlist
						// the service holds. Other rows are ignored.
						final boolean streamTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex);
						if (streamTrack) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						// Stop follows the same rule as pause: the current track of this playlist
						// in the service only.
						final boolean stopTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex);
						if (stopTrack) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					if ((audioService != null) && (playlist != null)) {
						// Restarting the current track seeks the service to 0 and also zeroes the
						// cached progress when the cache service is bound. Any other row only
						// zeroes its cached progress, which needs the cache service. The rows are
						// redrawn only when something was reset.
						boolean resetTrack = false;
						final boolean restartTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex);
						if (restartTrack) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(targetIndex), 0);
							}
							resetTrack = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(targetIndex), 0);
							resetTrack = true;
						}
						if (resetTrack) {
							final BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						final AudioItem cacheItem = playlist.getItem(targetIndex);
						if (cacheItem != null) {
							// Deletes the cached file directly when the cache service is bound, or
							// through a DELETE intent otherwise.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(cacheItem.getUri());
							}
							else {
								final Intent intent = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", cacheItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return (handled);
	}

	/**
	 * Builds the views and then, depending on whether the manager is busy and the track arrays are
	 * expandable, either asks the manager for the playlist or builds it at once.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls layout is inflated into the stub, and a failed inflate hides the stub.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				final TextView statusView = (TextView)inflated.findViewById(R.id.track_title);
				if (statusView != null) {
					try {
						statusView.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (final IllegalArgumentException e) {
						// keep the default text color
					}
				}
			}
		}
		/* Bind click listeners to controls. */
		if (playButton == null) {
			// Both buttons are cached in fields for updatePlayPauseButtons.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		final View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = ActivityUtils.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityUtils.setupActionBar(actionBar, false, actionBarHelper.shouldUseHomeAsUp(this, "classic"));
			ActivityUtils.applyActionBarTheme(this, actionBar, themeId);
		}
		final ListView listView = getListView();
		// Long presses on the rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio106395_background_image);
		}
		final View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		boolean showInfo = false;
		// Restores the track-info state. The keys must match those written in onSaveInstanceState.
		// A pending item means a fetch was running, so showInfo is forced on.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showInfo = true;
			}
			else {
				showInfo = showingTrackInfo;
			}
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
			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start, not a restore, may autoplay in updateListAdapter.
		initialLoad = (savedInstanceState == null);
		// When the manager is idle, an expandable playlist is loaded and the refresh action is
		// kept. Otherwise a plain playlist is built from the four resource arrays with the stored
		// modes and shown at once.
		if (Audio106395_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio106395_track_types, R.array.Audio106395_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// || binds tighter than ?:, so either flag picks 0 and both false pick
				// DAY_IN_MILLIS.
				loadPlaylist(showingTrackInfo || showInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				playlist = new PlaylistExpander(this).setFolder("Audio106395/playlist_556650_532887_106395").setTracks(this, R.array.Audio106395_track_files, R.array.Audio106395_track_titles, R.array.Audio106395_track_descriptions, R.array.Audio106395_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
				updateListAdapter(listView);
				updateIndicators(this);
			}
		}
		else {
			// While the manager is busy, its broadcast will deliver the playlist. A fresh start
			// only works out whether the refresh action is needed, and a running expansion shows
			// the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio106395_track_types, R.array.Audio106395_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio106395_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.onCreate(this);
		final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The menu item ids hold the raw list position, and onContextItemSelected adds listOffset
		// again.
		final int targetIndex = info.position + listOffset;
		// Nothing is added for a missing playlist or an invalid index.
		if (playlist != null) {
			if (playlist.isValidIndex(targetIndex)) {
				final AudioItem item = playlist.getItem(targetIndex);
				if (item != null) {
					// Track info is offered only when the item exists. The ringtone entry also
					// needs telephony.
					menu.setHeaderTitle(item.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((ringtoneEnabled) && (hasTelephony())) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 0:
				/* About dialog */
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			case 2:
				/* Track info dialog */
				final LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field, so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's text fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissClickListener(this))
					.setOnCancelListener(new DismissCancelListener(this))
					.create();
				break;
			case 3:
				/* Progress while the track info is fetched */
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress runs TaskCancelListener with this screen.
				progress.setOnCancelListener(new TaskCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater supportMenuInflater = getSupportMenuInflater();
		supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				final ShareActionProvider actionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built now, so the provider shares the track as it was
					// when the menu was created.
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		supportMenuInflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set. Its reference lets
		// showRefreshProgress and hideRefreshProgress swap its action view.
		if (needRefreshAction) {
			menuRefreshItem = menu.findItem(R.id.refresh); 
			/* Start progress immediately if requested earlier. */
			if (progressWhenActionReady) {
				showRefreshProgress();
			}
		}
		else {
			menuRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(menu));
	}
	
	/**
	 * Cancels a running metadata fetch, allowing interruption, and drops the background drawables
	 * along with the view reference.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * A negative index is skipped, and any other clicked row plays at once.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not handled here fall to ActivityUtils and then to the superclass. The shuffle items
	 * leave handled false, so they reach those handlers too, and the repeat items count as handled
	 * only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion, so the refreshed list returns
				// to it in updateListAdapter.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					// The row of the service's current track, when the service holds this playlist.
					final int current = isPlayingCurrentPlaylist() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
					if (current != -1) {
						// Subtracting listOffset turns the playlist index back into a list
						// position.
						getListView().setSelection(current - listOffset);
						handled = true;
						break;
					}
				}
				// Reached with no playlist, with a service on another playlist, or when the
				// service's item is not in this playlist.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		return (handled || (ActivityUtils.handleOptionsItem(this, item)) || (super.onOptionsItemSelected(item)));
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// Stores the scroll position, the playlist's playback state and its current index on each
		// pause.
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Dialog 2 fills each section from the trackInfo fields and hides heading, line and text
	 * together when a field is empty. Dialog 3 starts the fetch that suits the item.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Filled only while showingTrackInfo is set and the view exists.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					}
					else {
						// An empty title shows the no-title text instead of a blank line.
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHead = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHead != null) {
						artistHead.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHead != null) {
						artistHead.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				final View albumHead = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHead != null) {
						albumHead.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHead != null) {
						albumHead.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				final View yearHead = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHead != null) {
						yearHead.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHead != null) {
						yearHead.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHead != null) {
						shoutcastHead.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHead != null) {
						shoutcastHead.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				final View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHead != null) {
						descriptionHead.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until after this method returns.
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHead != null) {
						descriptionHead.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Read once into a local, since the branches below clear or reset the field.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				final boolean isLiveStream = item.getTrackType().isLiveStream();
				// A live stream's location is fetched only when it differs from lastBadHtml.
				// Otherwise an empty result is posted and the dialog shows the item's own details.
				if (isLiveStream) {
					if (hasHtmlChanged(item.getUri())) {
						trackInfoItem = item;
						// The stream location is fetched by HtmlFetchTask, which reports to a
						// listener built for this item.
						final Audio106395ItemLoadListener itemLoadListener = new Audio106395ItemLoadListener(this, item);
						final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(itemLoadListener);
						metadataTask = htmlFetchTask;
						htmlFetchTask.execute(item.getUri());
					}
					else {
						postTrackInfo(item, AudioResult.empty());
					}
				}
				else {
					trackInfoItem = item;
					final InfoLoadListener loader = new InfoLoadListener(this, item);
					// Assets are opened from the packaged files by path. Other items go to
					// LocalLoadTask with their location.
					if (item.isAsset()) {
						final MetadataLoader metadataLoader = new MetadataLoader(loader);
						metadataTask = metadataLoader;
						try {
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" and location "a.mp3" opens "audio/a.mp3". Before the
							// playlist has loaded, the folder it is built with is used.
							String trackFile = item.getUri();
							final String assetFolder = playlist != null ? playlist.getFolder() : "Audio106395/playlist_556650_532887_106395";
							if ((assetFolder != null) && (!"".equals(assetFolder))) {
								trackFile = assetFolder + "/" + trackFile;
							}
							// openFd throws IOException for a missing asset and for one stored
							// compressed. The catch drops the pending fetch and posts
							// ShowInfoRunnable instead.
							final AssetFileDescriptor fd = getAssets().openFd(trackFile);
							metadataLoader.execute(fd);
						}
						catch (final IOException e) {
							e.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowInfoRunnable(this, item));
							}
						}
					}
					else {
						final LocalLoadTask localLoadTask = new LocalLoadTask(loader);
						metadataTask = localLoadTask;
						localLoadTask.execute(item.getUri());
					}
				}
			}
			else {
				// With no pending item, InfoFailureRunnable is posted instead of a fetch.
				if (handler != null) {
					handler.post(new InfoFailureRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown. An unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				final MenuItem item = submenu.findItem((getPlaylistMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				int resId;
				final RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				final MenuItem repeatItem = submenu.findItem(resId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * For an expandable playlist, repeats the step the manager last reached. An EXPANDED status
	 * expands again, SAVED reloads a file up to a day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			final PlaylistStatus status = Audio106395_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it to the list view.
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
        retainingInstance = true;
		return(super.onRetainNonConfigurationInstance());
	}
	
	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back. A key renamed on one
	 * side only loses that value on restore.
	 */
	@Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
    	// Saving the pending item lets onCreate see that a fetch was running.
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is captured only while the dialog shows. Otherwise the last stored
    	// value is not written.
    	if ((showingTrackInfo) && (trackInfoView != null)) {
    		final View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

	/**
	 * Binds the cache and audio services and registers four receivers. Each step is skipped when
	 * already done, and onStop clears the flags and receivers so the next start repeats them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActivityUtils.refreshActionBarTheme(getSupportActionBar(), themeId);
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		// The cache service is bound first, so the cache task the audio connection starts finds it.
		if (cacheServiceBound == false) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// bindRequested keeps a second onStart from binding again before the connection reports
		// in.
		if (boundToService == false) {
			if (bindRequested == false) {
				bindRequested = true;
				// The START action and player type travel with the bind intent, which
				// BIND_AUTO_CREATE uses to create the service if needed.
				final Intent intent = new Intent("com.dorvanor.cheb.mami.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvanor.cheb.mami.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio106395$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvanor.cheb.mami.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio106395$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio106395$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DELETED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.SAVED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.LOADED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.ERROR");
			filter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// This receiver gets its screen through the field rather than a constructor, so the
			// field is set before registering.
			audioCacheServiceReceiver = new Audio106395$AudioCacheServiceReceiver();
			audioCacheServiceReceiver.activity = this;
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Redraws the seek bar, and with no service yet the bar is simply disabled.
		updateSeekBar();
	}
	
	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding,
	 * then cancels the cache task and unbinds both services. It unregisters all four receivers and
	 * drops the cached views, so the next onStart finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ((playlistExpandable) && (Audio106395_PlaylistManager.isSavingOrExpanding(this) == false)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// bindRequested alone is enough to unbind, since bindService was already called even if
		// the connection never arrived.
		if (boundToService || bindRequested) {
			unbindService(audioServiceConnection);
			boundToService = false;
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
		// Nulling these makes setTrackTitle and updateSeekBar look the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * The stored preference wins, defaulting to OFF, and valueOf throws for a stored name that is
	 * no constant. The playlist, then the service, then OFF are used only when no preferences
	 * object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences settings = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final String key = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(key);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return (repeatMode);
	}

	/**
	 * Same rule as getRepeatMode: the stored PLAYLIST_MODE wins and defaults to SEQUENTIAL. The
	 * playlist, service and SEQUENTIAL fallbacks are used only without a preferences object.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;
		final SharedPreferences settings = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final String key = settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playOrder = PlayOrder.valueOf(key);
		}
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			}
			else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		return (playOrder);
	}

	/**
	 * Stores the first visible row and its pixel offset, which updateListAdapter feeds to
	 * setSelectionFromTop. For example, row 12 scrolled 30 pixels up stores index 12 and top -30.
	 * An empty list stores top 0.
	 */
	private void saveListPosition() {
		final int index = getListView().getFirstVisiblePosition();  
		final View v = getListView().getChildAt(0);
		final int top = (v == null) ? 0 : v.getTop();
		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True only when both exist and the playlist matches the service's. It does not check whether
	 * anything is playing.
	 */
	final boolean isPlayingCurrentPlaylist() {
		boolean isPlaying;
		if ((audioService != null) && (playlist != null)) {
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		}
		else {
			isPlaying = false;
		}
		return (isPlaying);
	}

	/**
	 * Without a telephony manager, telephony is assumed, so the ringtone choice stays allowed.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
		final TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephony != null) {
			hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			hasTelephony = true;
		}
		return (hasTelephony);
	}
	
	/**
	 * Prefers a prepared service's now-playing text, skipping the no-track string, followed by the
	 * current item's location when it should be shared. Otherwise it describes the playlist's
	 * current item. An empty result falls back to the app name.
	 */
	private Intent createShareIntent() {
		Intent intent;
		String nowPlaying = "";
		if ((audioService != null) && (audioService.isPrepared())) {
			final String status = audioService.getNowPlayingText();
			if ((status != null) && (status.length() > 0) && (status.equals(getString(R.string.no_track)) == false)) {
				nowPlaying = getString(R.string.listening_to, status); 
			}
			final AudioItem item = audioService.getCurrentItem();
			if ((item != null) && (item.shouldShareUri())) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			final AudioItem item = playlist.getCurrentItem();
			nowPlaying = buildNowPlayingText(item);
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
		}
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return (intent);
	}
	
	/**
	 * Builds a runtime playlist with the stored modes and no tracks set on the builder, and parks
	 * it as the manager's current playlist. It then sends the EXPAND request with the four
	 * resource arrays. The manager answers with PLAYLIST_EXPANDED or ERROR. The spinner starts at
	 * once, or later once the menu exists.
	 */
	final void expandPlaylist() {
		final Context context = getApplicationContext();
		final Intent expandIntent = new Intent("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.action.EXPAND", null, context, Audio106395_PlaylistManager.class);
		final Playlist runtimePlaylist = new PlaylistExpander(this).setFolder("Audio106395/playlist_556650_532887_106395").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
		if (runtimePlaylist != null) {
			Audio106395_PlaylistManager.setCurrentPlaylist(runtimePlaylist);
			expandIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106395_track_files);
			expandIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106395_track_titles);
			expandIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106395_track_descriptions);
			expandIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106395_track_types);
			expandIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106395_playlist.json");
			expandIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		}
		else {
			// If the builder returns null, the current list is only redrawn.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * The manager is given this screen's playlist as its current one before the SAVE request goes
	 * out.
	 */
	final void savePlaylist() {
		final Intent saveIntent = new Intent("com.dorvanor.cheb.mami.Audio106395.PlaylistManager.action.SAVE", null, this, Audio106395_PlaylistManager.class);
		saveIntent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106395_playlist.json");
		Audio106395_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Without the menu item yet, the request is remembered and onCreateOptionsMenu shows the
	 * spinner.
	 */
	private void showRefreshProgress() {
		if (menuRefreshItem != null) {
			menuRefreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenActionReady = false;
		}
		else {
			progressWhenActionReady = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (menuRefreshItem != null) {
			menuRefreshItem.setActionView(null);
		}
		progressWhenActionReady = false;
	}
	
	/**
	 * Enables the bar only while the service holds this playlist. A prepared service sets max to
	 * the duration and progress to the position, using 0:00 for -1, and schedules progressUpdater
	 * one second ahead while playing. An unprepared service puts progress at 0. The seek listener
	 * and the buttons are refreshed each time.
	 */
	final void updateSeekBar() {
		// Looked up on each call, since onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean seekBarEnabled = false;
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					seekBarEnabled = true;
				}
			}
			if (seekBarEnabled) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Max and progress share the service's units, so the filled share of the bar
					// is position divided by duration.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						final String currentText = TimeFormatter.format(currentPosition);
						setCurrentTime(currentText);
					}
					else {
						seekBar.setProgress(0);
						final String currentText = "0:00";
						setCurrentTime(currentText);
					}
					final int trackDuration = audioService.getDuration();
					if (trackDuration != -1) {
						final String totalText = TimeFormatter.format(trackDuration);
						setTotalTime(totalText);
					}
					else {
						final String totalText = "0:00";
						setTotalTime(totalText);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new Audio106395ProgressSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void setTotalTime(final String totalText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalText);
		}
	}
	
	final void setCurrentTime(final String currentText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentText);
		}
	}

	/**
	 * statusText is updated even without a view, so the text still reaches the saved bundle.
	 */
	final void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Gives the label used in the storage and live-stream toasts, and throws for any other type.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return (result);
	}
	
	/* Helpers used by the receivers, listeners and tasks of this screen */
	
	static String formatTime(final int position) {
		return TimeFormatter.format(position);
	}
	
	/**
	 * Lets the receivers and listeners reach the private adapter update.
	 */
	static void refreshList(final Audio106395 activity, final ListView listView) {
		activity.updateListAdapter(listView);
	}
	
	/**
	 * A non-empty result puts the song title two line separators below the item title. It also
	 * lists status, current and unique listeners, peak, maximum and bitrate on separate lines. A
	 * null or empty result keeps only the item title. Artist, album and year are always blanked,
	 * so dialog 2 hides them, and the description comes from the item.
	 */
	static void fillTrackInfo(final Audio106395 activity, final AudioItem item, final AudioResult result) {
		// Compared by reference with AudioResult.empty(), so only that object counts as empty.
		if ((result != null) && (result != AudioResult.empty())) {
			final String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.getTitle();
			}
			activity.trackInfoShoutcast = new StringBuilder()
				.append(result.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(activity.getString(R.string.metadata_current_listeners, Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners()))).append(lineSeparator)
				.append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.getPeakListeners()))).append(lineSeparator)
				.append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(result.getMaxListeners()))).append(lineSeparator)
				.append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(result.getBitrate())))
				.toString();
		}
		else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}
	
	static boolean shouldRefreshSeekBar() {
		return true;
	}
	
	/**
	 * True only when the cache service is bound, the location is non-empty and the file at the
	 * cache path for it exists.
	 */
	static boolean isCached(final Audio106395 activity, final String location) {
		return (activity.audioCacheService != null) && (location != null) && (location.length() > 0) && new File(activity.audioCacheService.getPath(location)).exists();
	}
	
	/**
	 * Lets other classes post a track-info result through the private postTrackInfo.
	 */
	static void deliverTrackInfo(final Audio106395 activity, final AudioItem item, final AudioResult result) {
		activity.postTrackInfo(item, result);
	}
	
	/**
	 * Moves the service onto newPlaylist while keeping its place. When the service's playlist
	 * differs from the screen's but matches the new one, the current index is carried over. A
	 * service playlist that matches neither returns early and keeps its own. With no service
	 * playlist, the new one is set without index or state.
	 */
	static void syncServicePlaylist(final Audio106395 activity, final Playlist newPlaylist) {
		if ((activity.audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (servicePlaylist.isIdenticalTo(activity.playlist) == false) {
					if (servicePlaylist.isSameAs(newPlaylist) == false) {
						return;
					}
					int newPosition = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the playing item.
					// Otherwise the playing item is looked up by item, then by location. For
					// example, index 3 whose item is no longer the playing one is replaced by the
					// playing item's index in the new list, say 5. A result of -1 leaves the new
					// playlist's index unchanged.
					if ((newPosition == -1) || (AudioItem.areSame(servicePlaylist.getItem(newPosition), activity.audioService.getCurrentItem()) == false)) {
						final AudioItem playingItem = activity.audioService.getCurrentItem();
						if (playingItem != null) {
							newPosition = newPlaylist.indexOf(playingItem);
							if (newPosition == -1) {
								newPosition = newPlaylist.indexOfUri(playingItem.getUri());
							}
						}
						else {
							newPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(newPosition)) {
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The new playlist takes the service's playback state, so its rows show what the
				// service is doing.
				newPlaylist.setPlaybackState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}
	
	static void showPlayPause(final Audio106395 activity, final boolean isPlaying) {
		activity.updatePlayPauseButtons(isPlaying);
	}
	
	static boolean isPositionTrackingEnabled() {
		return false;
	}
	
	static boolean isNewHtml(final Audio106395 activity, final String html) {
		return activity.hasHtmlChanged(html);
	}
	
	static boolean isNowPlayingEnabled() {
		return true;
	}
	
	static int resetTrackInfoScroll(final Audio106395 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}
	
	static boolean isCacheReportingEnabled() {
		return false;
	}
	
	static AudioItem clearTrackInfoItem(final Audio106395 activity) {
		activity.trackInfoItem = null;
		return null;
	}
	
	static AsyncTask clearMetadataTask(final Audio106395 activity) {
		activity.metadataTask = null;
		return null;
	}
	
	/**
	 * Acts only once timeCurrentView has been looked up, and leaves the time visible after
	 * stopping.
	 */
	static void stopBlinking(final Audio106395 activity) {
		if ((activity.updater != null) && (activity.timeCurrentView != null)) {
			activity.updater.stopBlinking();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks the bar up when onStop has cleared it, then sets it to 0 and the time text to 0:00.
	 */
	static void resetSeekBar(final Audio106395 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}
	
	static void startBlinking(final Audio106395 activity) {
		if (activity.updater != null) {
			activity.updater.startBlinking();
		}
	}
	
	/**
	 * Both icons follow the stored modes, not the playlist's.
	 */
	static void updateIndicators(final Audio106395 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}
	
	static void playFirstTrack(final Audio106395 activity) {
		activity.playTrack(0);
	}
	
	static boolean clearInitialLoad(final Audio106395 activity) {
		activity.initialLoad = false;
		return false;
	}
	
	static PlaylistLoader clearPlaylistTask(final Audio106395 activity) {
		activity.playlistTask = null;
		return null;
	}
	
	/**
	 * Restarts the cache state task; runs at the end of every audio service connect.
	 */
	static void refreshPlayerState(final Audio106395 activity) {
		// The old task is cancelled, allowing interruption, before the replacement starts, so at
		// most one cache task is live.
		if (activity.loadTask != null) {
			activity.loadTask.cancel(true);
		}
		activity.loadTask = new CacheStateTask();
		// The activity is set before execute, so the task has it when it runs.
		activity.loadTask.activity = activity;
		activity.loadTask.execute();
	}
	
}
