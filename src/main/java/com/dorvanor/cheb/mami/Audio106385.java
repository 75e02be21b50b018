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

/**
 * Lists the tracks of the Audio106385 playlist and controls their playback
 * through the {@link AudioService}. The {@link Playlist} is either built from
 * the track resource arrays or loaded from its saved copy by the
 * {@link Audio106385_PlaylistManager}.
 */
public class Audio106385 extends SherlockListActivity implements View.OnClickListener {
	static boolean sFirstRun = true;
	int themeId = -1;
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    private Toast toast = null;
    boolean serviceStarted;
    boolean blinkVisible;
    boolean serviceConnected = false;
    private boolean bindRequested = false;
    boolean cacheServiceBound = false;
    private View trackInfoView;
    String statusText;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    boolean firstLoad;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    AudioService audioService;
    AudioCacheService audioCacheService;
    private Audio106385$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio106385$AudioServiceReceiver audioServiceReceiver;
    private Audio106385$SetRingtoneReceiver setRingtoneReceiver;
    private Audio106385$AudioCacheServiceReceiver audioCacheServiceReceiver;

	TextView timeCurrentView;
	private TextView timeTotalView;
	SeekBar seekBar;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;

    /** Show/Update song position in the SeekBar. */
    PositionTicker progressTimer = new PositionTicker(new ProgressCallback(this));
    Runnable progressUpdater = new ProgressRunnable(this);

	private static HomeUpHelper themeResolver = new HomeUpHelper();

	// Saves list scroll location onPause()
	private Parcelable listState;

    boolean showingTrackInfo;
    int trackInfoScrollY;
    private int listOffset;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1; // for last known display orientation

    private final Handler uiHandler = new Handler();

    Playlist playlist;
    PlaylistLoader playlistLoader;
    private boolean retainingConfig;

    /**
     * Holds the live-stream URI whose HTML lookup should not be repeated; it is kept across
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    AudioItem pendingTrackItem;
    AsyncTask trackInfoLoader;
    private MetadataTask metadataTask;

    private ServiceConnection audioConnection = new Audio106385ServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

    /**
     * Turns a track title into a readable track description.
     * 
     * @param item The AudioItem to turn into a description.
     * @return Returns a readable track description for use in
     * listening dialogs and sharing.
     */
	private String describeItem(AudioItem item) {
        // Starts empty, so a null item still yields the listening_to text with an empty
        // description.
        String trackDescription = "";

		if (item != null) {
			// Grab the base item title, if any
			trackDescription = item.getTitle();

			// Without a title the URI is used instead, and album, artist, year and the
			// shouldShareUri() suffix are all skipped.
			if (trackDescription == null || trackDescription.length() <= 0) {
				trackDescription = item.getUri();
				if (trackDescription == null || trackDescription.length() <= 0)
					trackDescription = "";
				else
					trackDescription = item.getUri();
			} else {
				// Grab album, artist, and date data
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only non-empty parts are joined. Title "Song", album "A", year "2001", no artist
				// gives "Song (A, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription += " (";

					if (hasAlbum) {
						trackDescription += album;
						if (hasArtist)
							trackDescription += ", " + artist;
						if (hasYear)
							trackDescription += ", " + year;
					} else if (hasArtist) {
						trackDescription += artist;
						if (hasYear)
							trackDescription += ", " + year;
					} else if (hasYear) {
						trackDescription += year;
					}

					trackDescription += ")";
				}
				
				// Append the track's URI, if the item asks for it
				if (item.shouldShareUri()) {
					if (trackDescription.length() > 0)
						trackDescription += " ";
					trackDescription += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
    }

	
    /**
     * Asks the {@link SetRingtoneService} to set the selected track as a ringtone,
     * notification sound or alarm sound.
     * 
     * @param currentIndex The position of the currently selected item (which
     * could be different from the track playing).
     * @param ringtoneType One of the <code>RingtoneManager.TYPE_*</code> constants
     * (for example, <code>RingtoneManager.TYPE_RINGTONE</code>).
     */
    private void setAsRingtone(int currentIndex, int ringtoneType) {
    	// "mounted" is the Environment.MEDIA_MOUNTED state; without external storage nothing else
    	// is checked, not even the playlist.
    	if (!"mounted".equals(Environment.getExternalStorageState()))
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
    				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	else if (playlist != null) {
			AudioItem selectedItem = null;
			// An out-of-range index leaves selectedItem null and ends in the could-not-get-item
			// toast.
			if (playlist.isValidIndex(currentIndex))
				selectedItem = playlist.getItem(currentIndex);
	    	if (selectedItem != null) {
	    		// Live streams can't become ringtones, notifications or alarms; the rest is
	    		// refused only for TYPE_RINGTONE on devices without phone service.
	    		if (selectedItem.getTrackType().isLiveStream())
	    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
	    					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    		else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
	            	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    			else {
	            	// The item, its folder and the type go to SetRingtoneService; the result
	            	// arrives through the RINGTONE_SET or ERROR broadcast.
	            	Intent intent = new Intent(this, SetRingtoneService.class);
	            	intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM", selectedItem);
	            	intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	            	intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	            	startService(intent);
    			}
	    	} else
	    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else 
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
	

    /**
     * Commands the Audio106385_PlaylistManager to load the saved playlist
     * instead of expanding the Playlist.
     * 
     * @param maxAge The maximum age of the saved playlist in milliseconds.
     */
	private void loadPlaylist(long maxAge) {
		// Callers pass 86400000 ms (24 * 60 * 60 * 1000, one day), or 0 while track info is being
		// shown or fetched.
		Intent intent = new Intent("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.action.LOAD", null,
				this, Audio106385_PlaylistManager.class);
		// Must be the same file name that savePlaylist() and expandPlaylist() use.
		intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106385_playlist.json");
		intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
    

	/**
     * Attaches the playlist to the list adapter, restores the list position and,
     * on the first pass, starts playback if the service asks for it.
     * 
     * @param lv List View to be used
     */
    void refreshList(ListView lv) {
    	if (lv != null) {
    		// The adapter is created once; later playlists from loading or expanding are swapped
    		// into it.
    		if (getListAdapter() == null)
    			setListAdapter(new PlaylistAdapter(this,
                	this.playlist, R.layout.audio_list_row_audio106385));
    		else {
    			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
    			if (adapter != null)
    				adapter.setPlaylist(this.playlist);
    		}
    		
    		// getPreferences() is private to this activity; saveListPosition() writes these two
    		// values.
    		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    		if (settings != null) {
    			int index = settings.getInt("listIndex", 0);
    			int top = settings.getInt("listTop", 0);
    			getListView().setSelectionFromTop(index, top);
    		}

    		// Start playing the first track, only on the very first pass
    		if (firstLoad && playlist != null && audioService != null) {
    			boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
    			// Autoplay starts track 0 when the service always autoplays, or when it autoplays
    			// and isn't already playing this playlist.
    			if (audioService.isAutoPlayRequested()
    					|| (audioService.isAutoPlayWhenIdle() && !isPlayingPlaylist))
    				playTrack(0);
    			firstLoad = false;
    		}
        }
    }


	/**
	 * Fills the track info fields from the item and its stream metadata, if any.
	 * 
	 * @param item The AudioItem the info belongs to.
	 * @param result The stream metadata, or the empty result if there is none.
	 */
	void setTrackInfo(AudioItem item, AudioResult result) {
		// The check compares by reference with AudioResult.empty(); any other result counts as
		// stream metadata.
		if (result != null && result != AudioResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// The current song goes two line separators below the item title, e.g. "Radio" +
			// "\n\n" + "Some Song".
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
			else
				trackInfoTitle = item.getTitle();
			trackInfoShoutcast = new StringBuilder()
				.append(result.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(result.getCurrentListeners()),
						Integer.valueOf(result.getUniqueListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(result.getPeakListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(result.getMaxListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.getBitrate())))
				.toString();
		} else {
			// The item must not be null: its title is read on both paths.
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so those sections of the info dialog stay
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}


	/**
     * Posts the details found for a track to the UI thread.
     * 
     * @param item The AudioItem the details belong to.
     * @param result The AudioResult that represents the results of the fetch.
     */
	void showTrackInfo(AudioItem item, AudioResult result) {
        // Clearing these first means onSaveInstanceState no longer stores the pending item, so a
        // recreated activity won't start the lookup again.
        trackInfoLoader = null;
        pendingTrackItem = null;

        // TrackInfoPoster runs on the thread of the Handler created with the activity.
        if (uiHandler != null)
            uiHandler.post(new TrackInfoPoster(this, item, result));
    }


	/**
     * Updates the shuffle indicator to show the given mode.
     * 
     * @param shuffleMode A PlayOrder constant representing the shuffle mode 
     * (shuffling, sequential, etc.) to show.
     */
    private void updateShuffleIndicator(PlayOrder shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            // Unknown modes show the same icon as SEQUENTIAL.
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }
	

    /**
     * Changes the shuffle mode of the playlists, updates the indicator, saves the
     * mode to preferences and displays a toast on request.
     * 
     * @param shuffleMode ({@link PlayOrder}) The shuffle mode to apply.
     * @param message If not null, shows a toast with this message.
     */
    private void setShuffleMode(PlayOrder shuffleMode, String message) {
    	Playlist audioServicePlaylist = null;

    	// If shuffle, take its current main playlist and shuffle it
        if (playlist != null) {
        	// Each switch to SHUFFLE reshuffles the local playlist.
        	playlist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE)
            	playlist.shuffle();
        }
        

        if (audioService != null)
        	audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
        	audioServicePlaylist.setPlayOrder(shuffleMode);
        	if (shuffleMode == PlayOrder.SHUFFLE) {
        		// The service's playlist is shuffled only when its order differs from the local
        		// one, so a list with the same order isn't shuffled a second time.
        		if ( playlist == null || !audioServicePlaylist.copyShuffleOrder(playlist))
        			audioServicePlaylist.shuffle();
        	}
        }
        updateShuffleIndicator(shuffleMode);

        // Save the value to preferences
        SharedPreferences settings = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so the mode is stored before the toast shows.
                prefs.commit();
            }
        }

        if (message != null && message.length() > 0)
        	showToast(message);
    }
    

    /**
     * Updates the repeat indicator to show the given mode.
     * 
     * @param repeatMode ({@link RepeatMode}) represents the mode to show.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
    	
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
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
    }

    
    /**
     * Changes the repeat mode of the service and the playlist, updates the indicator
     * and saves the user's preference. Shows a toast on request.
     * 
     * @param repeatMode A {@link RepeatMode} constant that represents the
     * new mode to use.
     * @param message If not null, shows a toast with this message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        if (audioService != null)
        	audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		
	   // Changes and stores the UI
		updateRepeatIndicator(repeatMode);
		// Same preference file and naming rule as the shuffle mode; getRepeatMode() reads
		// "REPEAT_MODE" with valueOf.
		SharedPreferences settings = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null) {
				prefs.putString("REPEAT_MODE", repeatMode.name());
				prefs.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
    }


    /**
     * Shows or hides the play and pause buttons based on changes in the audio state.
     * 
     * @param playing Whether or not audio is currently playing (or preparing to do so).
     */
    void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service plays this activity's playlist; while it plays another
        // list, the play button stays visible.
        boolean isPlaying = playing && isPlayingPlaylist();

        // Buttons are looked up once and cached; unlike the title and SeekBar, onStop doesn't
        // clear them.
        if (playButton == null)
        	playButton = ((ImageButton) findViewById(R.id.play));
       	if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
	
		if (pauseButton == null)
        	pauseButton = ((ImageButton) findViewById(R.id.pause));
       	if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
    }


	/**
	 * Checks whether the given URI has a cached file.
	 * 
	 * @param uri The URI of the track.
	 * @return True if the cache service knows a file for it that exists.
	 */
	boolean isCached(String uri) {
		// False for a null or empty URI, with no bound cache service, or when the path has no
		// file.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}


	/**
	 * Restarts the task that brings the items' cache states in line with the playlist and the
	 * service, cancelling a run still in progress.
	 */
	void startCacheStateTask() {
		if (metadataTask != null)
			metadataTask.cancel(true);
		metadataTask = new MetadataTask();
		metadataTask.activity = this;
		metadataTask.execute();
	}


	/**
	 * Cancels the cache state task and drops the cache service once it has disconnected.
	 */
	void stopCacheStateTask() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		audioCacheService = null;
	}

    
    /**
     * Checks for a new fetcher Html.
     * 
     * @param html A String to be checked against lastBadHtml.
     * @return Returns true if the String is set and isn't equal to lastBadHtml.
     */
	private boolean hasNewHtml(String html) {
		// A null URI never counts as new; a live URI equal to lastBadHtml skips the fetch and
		// shows empty info.
		return html != null && !html.equals(lastBadHtml);
	}
	

    /**
     * Causes the AudioService class to begin playback of the given track of the playlist.
     * @param trackIndex The list position of the track to play.
     */        
    void playTrack(int trackIndex) {
		// Mark new playlist position
        if (playlist != null) {
        	// The current index is set before playback, so the list and the service agree on the
        	// track.
        	playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null) {
        	// The service gets this playlist before the play intent, so TRACK_INDEX refers to it.
        	audioService.setPlaylist(playlist);
			audioService.refresh();
        	audioService.setAutoPlay(false);
	 	    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	 	    intent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar() read the title from the service
			// again.
			trackTitleView = null;
	 	    // Without a connection, bindService with the same intent; the seek bar is refreshed
	 	    // only when already connected.
	 	    if (!serviceConnected) {
	 	    	bindRequested = true;
	 	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	 	    } else
	 	    	updateSeekBar();
        }
    }


	/**
	 * Hands the new playlist to the audio service, carrying over the position
	 * of the track being played when the service plays a related playlist.
	 * 
	 * @param newPlaylist The playlist to hand to the service.
	 */
	void swapServicePlaylist(Playlist newPlaylist) {
		// A null new playlist or unbound service leaves the service's playlist as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepareComparison();
				// Nothing is carried over when the service holds this activity's own playlist; an
				// unrelated playlist (not isSameAs) is left in the service and the method returns.
				if (!audioServicePlaylist.isIdenticalTo(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;
					// Find the position of the item being played in the new list
					int mainIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index counts only if its item is the one playing; otherwise
					// the item is searched in the new list, first as an item, then by URI.
					if (mainIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(mainIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							mainIndex = newPlaylist.indexOf(item);
							if (mainIndex == -1)
								mainIndex = newPlaylist.indexOfUri(item.getUri());
						} else
							mainIndex = -1;
					}
					// -1 or any invalid index leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(mainIndex))
						newPlaylist.setCurrentIndex(mainIndex);
				}
				// The playback state is copied whenever the service has a playlist, even an
				// identical one.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
    

	/**
     * Updates the currently displayed Toast or creates it if necessary.
     * 
     * @param notification The string to show in the Toast notification.
     */
    private void showToast(String notification) {
		if (notification != null && notification.length() > 0) {
			// One Toast is reused, so quick repeated messages replace the text instead of queuing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(notification);
				toast.show();
			}
		}
    }

    
    /**
     * Returns the string name of a ringtone type.
     * 
     * @param ringtoneType A RingtoneManager.TYPE_* constant.
     * @return Returns a String describing the provided int.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	String name;
    	switch (ringtoneType) {
		
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
    		break;
    	
    	case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
    		break;
    	
    	case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
    		break;
    	
    	default:
            // Only alarm, notification and ringtone are named; any other type throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
    	return name;
    }
    
    
	/**
	 * Sets the time total of the current track.
	 * 
	 * @param timeString A String containing a formatted time like "0:32".
	 */
	private void setTimeTotal(String timeString) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeString);
	}

	
	/**
	 * Sets the time elapsed on the current track in the music controls.
	 *  
	 * @param timeString A String containing a formatted time like "0:32".
	 */
	final void setTimeCurrent(String timeString) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeString);
	}
	

	/**
	 * Builds the Playlist skeleton with the user's modes and asks the
	 * Audio106385_PlaylistManager to expand it from the track resources and save it.
	 */
	final void expandPlaylist() {
		// Uses the application context, so the intent doesn't refer to this activity.
		Intent intent = new Intent("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio106385_PlaylistManager.class);

		PlaylistExpander audioPlaylistExpander = new PlaylistExpander(this);
		Playlist playlistToExpand = audioPlaylistExpander
			.setFolder("Audio106385/playlist_556650_532887_106385")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getClass().getName())
			.build();

		if (playlistToExpand != null) {
			// The skeleton goes to the manager through a static setter, not the intent; only
			// resource ids and options travel in the extras.
			Audio106385_PlaylistManager.setCurrentPlaylist(playlistToExpand);

			// Send the track resources the expansion needs
			intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio106385_track_files);
			intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio106385_track_titles);
			intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio106385_track_descriptions);
			intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio106385_track_types);
			intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME",
					"Audio106385_playlist.json");
			// The manager saves after expanding, which is why PLAYLIST_EXPANDED doesn't call
			// savePlaylist() like PLAYLIST_LOADED does.
			intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
			// it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// On failure the list is redrawn with whatever playlist is held, which may be null.
			refreshList(getListView());
		}
	}


	/**
     * Sets the display title in the music controls.
     */
	final void setTrackTitle(String trackTitle) {
        // statusText is kept in the instance state and restored in onCreate.
        statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
    

	/**
     * Determines the repeat mode that should be used by this activity. The mode is
     * read from preferences, then from the playlist or the service, and finally
     * falls back to OFF.
     * 
     * @return A RepeatMode constant.
     */
    final RepeatMode getRepeatMode() {

        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
        // Since the default is OFF, this always gives a value when preferences exist; the playlist
        // and service fallback runs only if getSharedPreferences returns null. A stored name that
        // isn't a RepeatMode constant throws IllegalArgumentException.
        if (settings != null)
        	repeatMode = RepeatMode.valueOf(
        		settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    	if (repeatMode == null)
    		if (playlist != null)
    			repeatMode = playlist.getRepeatMode();
    		else if (audioService != null)
    			repeatMode = audioService.getRepeatMode();
    		else
                repeatMode = RepeatMode.OFF;
    	
    	return repeatMode;
    }
    

	/**
     * Determines the shuffle mode that should be used by this activity. The mode is
     * read from preferences, then from the playlist or the service, and finally
     * falls back to SEQUENTIAL.
     * 
     * @return A PlayOrder constant.
     */
    final PlayOrder getShuffleMode() {

	    PlayOrder shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
        // Same rule as getRepeatMode(): SEQUENTIAL is the default and unknown names throw in
        // valueOf.
        if (settings != null)
        	shuffleMode = PlayOrder.valueOf(
                settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    	if (shuffleMode == null)
    		if (playlist != null)
    			shuffleMode = playlist.getPlayOrder();
    		else if (audioService != null)
    			shuffleMode = audioService.getPlayOrder();
    		else
                shuffleMode = PlayOrder.SEQUENTIAL;
    	
    	return shuffleMode;
    }
    

	/**
     * Saves the position of the audio list to SharedPreferences.
     */
	private void saveListPosition() {
		// Index of the first visible row plus its pixel offset, so refreshList() can restore the
		// exact scroll position.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child; the offset is then 0.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null) {
				prefs.putInt("listIndex", index);
				prefs.putInt("listTop", top);
				if (playlist != null) {
					prefs.putString("playerState", playlist.getPlaybackState().name());
					prefs.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefs.commit();
			}
		}
	}
    

    /**
     * Whether the AudioService is playing this activity's Playlist.
     * 
     * @return True, if this Playlist is the one of the AudioService.
     */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
    }


	/**
	 * Stops the time blinking and shows the elapsed time.
	 */
	void startProgressTicker() {
		// The blinking stops only once the elapsed-time view has been looked up by
		// setTimeCurrent().
		if (progressTimer != null && timeCurrentView != null) {
			progressTimer.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
    

    /**
     * Returns true if this device can use the Phone interface, but returns false if
     * the device is WiFi or completely non-communications.
     * 
     * @return True, if this device can use the Phone.
     */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE counts as
		// no phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    
    /**
     * Builds a plain text sharing Intent describing the track being played.
     * 
     * @return The sharing Intent.
     */
    private Intent buildShareIntent() {
       String notification = "";

       // The text from a prepared service comes first; otherwise the playlist's current item is
       // described.
       if (audioService != null && audioService.isPrepared()) {
    	   
    	   // Build the title
    	   String trackTitle = audioService.getNowPlayingText();
           if (trackTitle != null && trackTitle.length() > 0
                   && !trackTitle.equals(getString(R.string.no_track)))
        	   notification = getString(R.string.listening_to, trackTitle);

           // Append the track's URI if applicable
           AudioItem item = audioService.getCurrentItem();
           if (item != null) {
		       if (item.shouldShareUri()) {
		    	   if (notification.length() > 0)
		     		  notification += " ";
		    	   notification += item.getUri();
			   }
	       }
       }
       else if (playlist != null && playlist.getCurrentIndex() != -1) {
    	   notification = describeItem(playlist.getCurrentItem());
       }
       
       // With nothing to describe, the share text names the app instead.
       if (notification.length() == 0)
    	   notification = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, notification);
		
		return sendIntent;
    }


	/**
	 * Displays the progress indicator in the Action Bar, or remembers to do so
	 * once the refresh action is available.
	 */
	private void showRefreshProgress() {
		// The menu item exists only after onCreateOptionsMenu kept the refresh action; until then
		// the request is remembered and applied there.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
			progressPending = true;
	}


	/**
	 * Resets the SeekBar and the elapsed time.
	 */
	void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}


	/**
	 * Hides the progress indicator in the Action Bar.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		progressPending = false;
	}


    /**
     * Sets the SeekBar position and duration from the AudioService and schedules
     * an update every second while playing. The SeekBar is disabled when the
     * service isn't playing this playlist.
     */
	final void updateSeekBar() {
		// Looked up on every call, because onStop clears the cached SeekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			int currTrackPosition = 0;
	    	// Disabled when there is no service or it plays another playlist, so dragging can't
	    	// seek someone else's track.
	    	if (audioService == null || !isPlayingPlaylist())
	    		seekBar.setEnabled(false);
	    	else {
					seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// Set title and time state of local display
					if (trackTitleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					
			    	currTrackPosition = audioService.getCurrentPosition();
			    	
					// -1 means the position is unknown; the bar and time then show 0 and "0:00".
					if (currTrackPosition != -1) {
						seekBar.setProgress(currTrackPosition);
						setTimeCurrent(TimeFormatter.format(currTrackPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int durationms = audioService.getDuration();
					if (durationms != -1)
						setTimeTotal(TimeFormatter.format(durationms));
					else
						setTimeTotal("0:00");

		   			// progressUpdater is scheduled 1000 ms later only while the service reports
		   			// playing.
		   			if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);

				// A new listener is set on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new Audio106385SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	

	/**
	 * Saves the playlist to internal storage via the Audio106385_PlaylistManager, in the way
	 * that it can be loaded later by <code>loadPlaylist()</code>.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.action.SAVE", null,
				this, Audio106385_PlaylistManager.class);
		intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106385_playlist.json");
		// The playlist goes to the manager through the static setter before the SAVE intent is
		// sent.
		Audio106385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Starts the time blinking.
	 */
	void stopProgressTicker() {
		if (progressTimer != null)
			progressTimer.startBlinking();
	}


	/**
	 * Updates the shuffle and repeat indicators from the current modes.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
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


	@Override
	public void onClick(View v) {
        if (v != null) {
            int viewID = v.getId();
            // Play hands this playlist to the service first; the index is the current one, or 0
            // without a playlist.
            if (viewID == R.id.play) { // Player controls
                if (audioService != null) {
                	audioService.setPlaylist(this.playlist);
          			audioService.refresh();
	 	     		Intent intent = new Intent(audioService.getPlayAction(), null,
	 	     				this, audioService.getClass());
		   		 	// Position and type of track
					intent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
		   		 	// Player type 0, as in the bind intent of onStart().
		   		 	intent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
		   		 	startService(intent);
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
		 	     	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
                } 
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
		 	     	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
                } 
            } else if (viewID == R.id.prev) {
            	// Previous/next go to the service only when it plays this playlist; otherwise just
            	// the list selection moves and the rows are redrawn.
            	if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                    		this, audioService.getClass());
					startService(intent);
            	} else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewID == R.id.next) {
            	if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                    		this, audioService.getClass());
					startService(intent);
            	} else if (playlist != null) {
                    playlist.moveToNext(NextReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewID == R.id.indicator_shuffle_box) {
                // The shuffle box switches between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL)
                	setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                	setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewID == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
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


    /**
     * Handles the selected context menu action for a track.
     * 
     * @param item The MenuItem selected by the user.
     * @return Returns True if the Menu Item selection was handled,
     * or False if it was not.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed = true;
        // The item id is the raw list position set in onCreateContextMenu; the group id picks the
        // action.
        int index = item.getItemId();
        if (index != -1) {

        	// Correct the raw menu item index with the listOffset for multi-page lists
        	index += listOffset;
        	
            switch (item.getGroupId()) {
            case 1: // Ringtone
				if (ringtoneMenuEnabled)
	            	setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

            case 2: // Notification sound
				if (notificationMenuEnabled)
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

            case 3: // Alarm sound
				if (alarmMenuEnabled)
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

            case 4: // Share
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String notification = describeItem(track);
							if (notification.length() == 0)
								notification = getString(R.string.listening_to,
										ActivityUtils.getAppName(this, themeId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, notification);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (sendIntent != null)
						startActivity(sendIntent);
				}
            	break;

            case 6: // Track info
	    		 if (playlist != null) {
	    			 AudioItem track = playlist.getItem(index);
	               	if (track != null) {
	               		track.getTrackType().isLiveStream();
	               		pendingTrackItem = track;
	               		// Dialog 3 is the progress dialog; onPrepareDialog reads pendingTrackItem
	               		// to start the lookup, so it must be set first.
	               		showDialog(3);
	               	}
				 }
    	 		break;

            case 11: // Download and play
                if (playlist != null) {
                	AudioItem track = playlist.getItem(index);
                	if (track != null) {
                		// Only cacheable, non-live items are downloaded: through the bound cache
                		// service, or by an intent that starts it.
                		if (track.isDownloadable() && !track.getTrackType().isLiveStream()) {
			                if (audioCacheService != null) {
			                	audioCacheService.startDownload(track.getUri(), false, true);
			                } else {
	                    		Intent intent = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD",
							                null, this.getApplicationContext(),
					                AudioCacheService.class);
		                    	intent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI",
		                    			track.getUri());
		                    	// Download and play differ from download only by this AUTOPLAY
		                    	// flag.
		                    	intent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", true);
	                    		startService(intent);
			                }
		                }
	            	}
                }
                break;
            case 12: // Download only
                if (playlist != null) {
                	AudioItem track = playlist.getItem(index);
                	if (track != null) {
                		if (track.isDownloadable() && !track.getTrackType().isLiveStream()) {
			                if (audioCacheService != null) {
			                	audioCacheService.startDownload(track.getUri(), false, false);
			                } else {
				                Intent intent = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD",
				                		null, this.getApplicationContext(),
				                AudioCacheService.class);
				                intent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI",
					                track.getUri());
				                intent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY",
					                false);
				                startService(intent);
			                }
		                }
	            	}
                }
                break;
        	case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                	AudioItem track = playlist.getItem(index);
                	if (track != null)
	                	audioCacheService.cancelDownload(track.getUri());
                }
        		break;

            case 14: // Play now
            	playTrack(index);
            	break;

            case 15: // Start track
            	playTrack(index);
            	break;

            case 16: // Pause track
                // Pause and stop act only on the service's current track of this playlist; other
                // rows are ignored.
                if (audioService != null && playlist != null) {
                	if (playlist.isSameAs(audioService.getPlaylist())
                		&& playlist.isCurrentIndex(index)) {
                    	audioService.refresh();
                    	audioService.setAutoPlay(false);
                     	Intent intent = new Intent(audioService.getPauseAction(), null,
                     			this, audioService.getClass());
         				startService(intent);
                	}
                }
                break;

            case 17: // Stop track
                if (audioService != null && playlist != null) {
                	if (playlist.isSameAs(audioService.getPlaylist())
                  		&& playlist.isCurrentIndex(index)) {
                    	audioService.refresh();
                    	audioService.setAutoPlay(false);
                     	Intent intent = new Intent(audioService.getStopAction(), null,
                     			this, audioService.getClass());
         				startService(intent);
                	}
                }
                break;
                
            case 18: // Reset track position
                if (audioService != null && playlist != null) {
                	boolean isResettable = false;
                	// The playing track is rewound in the service and its stored position cleared;
                	// for another row only the stored position is reset, which needs the cache
                	// service.
                	if (playlist.isSameAs(audioService.getPlaylist())
                    	&& playlist.isCurrentIndex(index)) {
                        	audioService.refresh();
                        	audioService.setAutoPlay(false);
                		audioService.seekTo(0);
                		if (audioCacheService != null)
                			audioCacheService.setProgress(playlist.getItemUri(index), 0);
                		isResettable = true;
                	} else if (audioCacheService != null) {
                    	String currentName = playlist.getItemUri(index);
                    	audioCacheService.setProgress(currentName, 0);
                    	isResettable = true;
                	}
                	// Rows are redrawn only when a position was actually reset.
                	if (isResettable) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                	}
                }
                break;

            case 19: // Delete from cache
                if (playlist != null) {
                	AudioItem track = playlist.getItem(index);
                	if (track != null) {
                		if (audioCacheService != null) {
                			audioCacheService.deleteItem(track.getUri());
                		} else {
                			Intent intent = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DELETE",
                					null, this.getApplicationContext(),
                					AudioCacheService.class);
                			intent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", track.getUri());
                			startService(intent);
                		}
                	}
                }
                break;
            default:
                processed = super.onContextItemSelected(item);
                break;
            }
        } else
            processed = super.onContextItemSelected(item);

        return processed;
    }


	/**
     * Sets up the music controls, the Action Bar and the list, restores the saved
     * state and loads or builds the playlist.
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// Inflate the music controls into their stub
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id of the inflated layout's root instead of replacing it.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null)
				controlsStub.setVisibility(View.GONE);
			else {
				TextView audioText = (TextView) inflated.findViewById(R.id.track_title);
				if (audioText != null) {
					// A color Color.parseColor can't parse leaves the title's default color.
					try {
						audioText.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException iax) {}
				}
			}
		}

		// Attach control overlays
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
   		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
   		
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev); 
        if (prevButton != null)
        	prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        	nextButton.setOnClickListener(this);
 	    View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null)
        	shuffleButton.setOnClickListener(this);
 	    View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null)
        	repeatButton.setOnClickListener(this);

		// -1 marks a theme not yet resolved.
		if (themeId == -1)
			themeId = ActivityUtils.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityUtils.setupActionBar(actionBar, false, themeResolver.shouldUseHomeAsUp(this, "classic"));
			ActivityUtils.applyActionBarTheme(this, actionBar, themeId);
		}

		ListView lv = getListView();
		// Long presses on the list open the menu built in onCreateContextMenu.
		registerForContextMenu(lv);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio106385_background_image);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7F333333);

		// Restore the state saved before the activity was recreated
		boolean needsLoad;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch was pending or the info dialog was open.
			needsLoad = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			needsLoad = false;

		// Autoplay is only considered after a fresh start, not after recreation.
		firstLoad = savedInstanceState == null;
		// Without a playlist held by the manager, an expandable playlist is loaded from its saved
		// copy and a non-expandable one is built here from the resource arrays.
		if (!Audio106385_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio106385_track_types, R.array.Audio106385_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One-day limit (86400000 ms) on a normal start, 0 while restoring track info.
				long interruptedTime = (!showingTrackInfo && !needsLoad) ? 86400000L : 0L;
				loadPlaylist(interruptedTime);
			} else {
				playlist = new PlaylistExpander(this)
					.setFolder("Audio106385/playlist_556650_532887_106385")
					.setTracks(this,
						R.array.Audio106385_track_files,
						R.array.Audio106385_track_titles, 
						R.array.Audio106385_track_descriptions,
						R.array.Audio106385_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClassName(getClass().getName())
					.build();

				refreshList(lv);
				updateModeIndicators();
			}
		} else {
			// After recreation playlistExpandable and needRefreshAction come from the bundle
			// instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio106385_track_types,
						R.array.Audio106385_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running shows the progress again.
			if (Audio106385_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));

        ActivityHelper.onCreate(this);

	    WindowManager wm = (WindowManager) getSystemService(
	    		Context.WINDOW_SERVICE);
	    // The rotation is stored in lastRotation for later comparison.
	    Display display = wm.getDefaultDisplay();
	    if (display != null)
	    	lastRotation = display.getRotation();
	}


    /**
     * Build the context menu.
     * 
     * @param menu The menu to use
     */
    @Override
    public void onCreateContextMenu(
    		ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        // The raw position is stored as the item id; onContextItemSelected adds listOffset again.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;

		if (playlist != null) {
			// Invalid indexes get no header and no items.
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
					// Track info (group 6) is offered only for a non-null item.
					menu.add(6, info.position, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				// Ringtone is offered only on devices with phone service, matching the check in
				// setAsRingtone().
				if (ringtoneMenuEnabled && hasPhoneService())
					menu.add(1, info.position, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(2, info.position, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled) 
					menu.add(3, info.position, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(4, info.position, Menu.NONE,
							R.string.audio_context_menu_share);
			}
		}
    }


	/**
     * Creates the about dialog (0), the track info dialog (2) and the
     * progress dialog shown while getting track info (3).
     * 
     * @param id The ID of the dialog that needs to show.
     * @return dialog to be shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
			
		case 2:
			
    		LayoutInflater factory = LayoutInflater.from(this);
    		// The view is kept for onPrepareDialog and onSaveInstanceState; it exists only after
    		// dialog 2 was created.
    		trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Audio106385InfoDialogOkListener(this))
				.setOnCancelListener(new Audio106385InfoDialogCancelListener(this))
				.create();
			break;

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
		}
			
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

		if (shareActionEnabled) {
			MenuItem mShare = menu.findItem(R.id.share);
			if (mShare != null) {
				ShareActionProvider sap = (ShareActionProvider) mShare.getActionProvider();
	            if (sap != null) {
	            	sap.setShareHistoryFileName("share_history.xml");
	            	sap.setShareIntent(buildShareIntent());
	    		}
	        }
		} else
			menu.removeItem(R.id.share);

        // The default menu items are appended after the list's own items.
        mi.inflate(R.menu.default_options_menu, menu);

		// The refresh action exists only for expandable playlists; a progress request made earlier
		// is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
    }


	/**
     * Cancels any pending track info lookup and releases the service and
     * background image references.
     */
	@Override
    protected void onDestroy() {

		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (trackInfoLoader != null) {
			// Cancelling stops a running lookup from posting into a destroyed activity.
			trackInfoLoader.cancel(true);
            trackInfoLoader = null;
		}
		pendingTrackItem = null;
		this.audioService = null;
	    if (backgroundImage != null) {
	    	backgroundImage.setImageDrawable(null);
	    	backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
    	}
	}


	/**
     * Reacts to a user selecting a song from the ListView by starting that track.
     * @param position The position of the selected item.
     * @param v View (unused).
     * @param id ID (unused).
     */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	int index = position + listOffset; // Update index for multi-page lists
    	
        // Negative indexes are ignored.
        if (index >= 0)
        	playTrack(index);
		super.onListItemClick(l,  v,  position, id);      
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
	 	     	Intent intent = new Intent(audioService.getStopAction(), null,
	 	     			this, audioService.getClass());
				startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
			// The list position is saved first, so refreshList() restores it once the expanded
			// playlist arrives.
			saveListPosition();
        	expandPlaylist();
        	handled = true;
        	break;

        case R.id.share:
    		startActivity(buildShareIntent());
    		handled = true;
        	break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
    		break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			// Repeat choices are applied and handled only when a playlist exists.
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
				int current = isPlayingPlaylist() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
				if (current != -1) {
					getListView().setSelection(current - listOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		default:
			break;
		}
		
		// Unhandled items go to ActivityUtils first, then to the superclass.
		return handled || ActivityUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {

		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		
		// The list position is saved on every pause and read back by refreshList().
		saveListPosition();
		retainingConfig = false;
	}
	
	
    /**
     * Fills the track info dialog (2), or starts getting the track info
     * while the progress dialog (3) shows.
     */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			
		case 2:
			
			// Filled only while showingTrackInfo is set and the view exists; otherwise the dialog
			// keeps its old content.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
			
				// Show artist data, if we have it
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				// Show album data, if we have it
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Show year data, if we have it
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Show Shoutcast data, if we have it
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				// Show description data, if we have it
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
							// Reset the scroll point once the text is laid out
							scroll.post(new ScrollToEndRunnable(this, scroll));
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;

		case 3: {
			AudioItem item = pendingTrackItem;
    	 	if (item != null) {
    	 		if (item.getTrackType().isLiveStream()) {
    	 			if (hasNewHtml(item.getUri())) {
    	 				// A live item's info comes from fetching its URI's HTML; the callback gets
    	 				// the item.
    	 				pendingTrackItem = item;
    	 				HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new TrackInfoCallback(this, item));
    	 				trackInfoLoader = htmlFetchTask;
    	 				htmlFetchTask.execute(new String[] { item.getUri() });
    	 			} else
    	 				showTrackInfo(item, AudioResult.empty());
    	 		} else {
    	 			pendingTrackItem = item;
    	 			TrackInfoListener listener = new TrackInfoListener(this, item);
    	 			// Asset items are read from the APK assets, everything else through
    	 			// LocalLoadTask by URI.
    	 			if (item.isAsset()) {
    	 				MetadataLoader metadataLoader = new MetadataLoader(listener);
    	 				trackInfoLoader = metadataLoader;
    	 				try {
    	 					String af = item.getUri();
    	 					// A non-empty folder is prefixed: folder "a/b" and URI "t.mp3" open
    	 					// "a/b/t.mp3".
    	 					String folder = playlist != null ? playlist.getFolder() : "Audio106385/playlist_556650_532887_106385";
    	 					if (folder != null && !"".equals(folder))
    	 						af = folder + "/" + af;
    	 					AssetFileDescriptor afd = getAssets().openFd(af);
    	 					metadataLoader.execute(new AssetFileDescriptor[] { afd });
    	 				} catch (IOException iox) {
    	 					iox.printStackTrace();
    	 					// On failure both fields are cleared so the lookup isn't saved or
    	 					// restarted, and TrackInfoFailure runs on the UI thread.
    	 					trackInfoLoader = null;
    	 					pendingTrackItem = null;
    	 					if (uiHandler != null)
    	 						uiHandler.post(new TrackInfoFailure(this, item));
    	 				}
    	 			} else {
    	 				LocalLoadTask localLoadTask = new LocalLoadTask(listener);
    	 				trackInfoLoader = localLoadTask;
    	 				localLoadTask.execute(new String[] { item.getUri() });
    	 			}
    	 		}
    	 	} else {
                // With no pending item, TrackInfoEmpty is posted instead.
                if (uiHandler != null)
                    uiHandler.post(new TrackInfoEmpty(this));
    	 	}
			break;
		}
	
		default:
			
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Check the items that match the current modes
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                // Every mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem sub = sm.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL 
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case OFF:
				// Unknown modes check the off item.
				default:
					id = R.id.repeat_mode_off;
					break;
				}
                MenuItem sub = sm.findItem(id);
                if (sub != null)
                    sub.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand the playlist, depending on its status
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio106385_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}


    /**
     * Restore the previous position of the list.
     * @param savedInstanceState The Bundle with the list referenced inside
     */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is applied in onResume, once the list has its data.
		listState = savedInstanceState.getParcelable("listState");
	}


    /**
     * Restore the previous position of the list.
     */
	@Override
	protected void onResume() {
		super.onResume();
		// Restore List state, if needed
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}


	@Override
    public Object onRetainNonConfigurationInstance() {
		// Set here and cleared in onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	
    /**
     * Saves the position of the list and the track info state.
     * @param savedInstanceState The Bundle to save the data to
     */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

		// Saved both here and in the bundle, so onRestoreInstanceState can read it back.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		// A missing pending item is left out, so it restores as null.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


    /**
     * Binds the audio service, registers the receivers and updates the GUI when
     * starting/restarting the activity.
     */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);

		ActivityUtils.refreshActionBarTheme(getSupportActionBar(), themeId);
		
		streamMode = PodcastPreferences.getPlaybackMode(this);
		
		// The cache service is bound first, so the cache task the audio connection starts finds it.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		// bindRequested prevents a second bind before the first connection arrives; onStop clears
		// both flags.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;

    	    Intent intent = new Intent("com.dorvanor.cheb.mami.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
    	    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters them and nulls the
		// fields.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dorvanor.cheb.mami.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio106385$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dorvanor.cheb.mami.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio106385$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter listFilter = new IntentFilter("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listFilter.addAction("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listFilter.addAction("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listFilter.addAction("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listFilter.addAction("com.dorvanor.cheb.mami.Audio106385.PlaylistManager.broadcast.ERROR");
			listFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio106385$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, listFilter);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.dorvanor.cheb.mami.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.SAVED");
			cacheFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.dorvanor.cheb.mami.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new Audio106385$AudioCacheServiceReceiver();
			audioCacheServiceReceiver.activity = this;
			registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
		// Runs after the receivers exist, so the UI shows the current service state.
		updateSeekBar();
	}


    /**
     * Saves the playlist if needed, cancels the metadata task, unbinds the
     * service and unregisters the receivers.
     */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only if expandable and the manager is idle.
		if (playlistExpandable && !Audio106385_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Close the service connection
		if (serviceConnected || bindRequested) {
			// A bind still pending is unbound as well, so no connection outlives the stop.
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheConnection);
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
		// Cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		// Clears the pending flag too, so a restart doesn't show stale progress.
		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}


	@Override
	protected void onUserLeaveHint() {
	}
}
