/*
 * Shows one playlist as a list with playback controls, a seek bar and a track-info dialog, and
 * drives the bound AudioService and AudioCacheService from it. On create, the playlist is either
 * built straight from resource arrays or requested from Audio106396_PlaylistManager. The manager's
 * broadcasts, like those of the audio, ringtone and cache services, reach receivers that are
 * registered in onStart and removed in onStop. The activity's playlist and the service's playlist
 * are separate objects compared with isSameAs; most controls act on the service only when the two
 * match, and otherwise just move the local selection. Shuffle and repeat modes live in shared
 * preferences and are pushed to both sides whenever they change. List scroll position and
 * track-info fields survive restarts through preferences and the saved-instance bundle.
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

/**
 * A single onClick serves all the transport and indicator views wired in onCreate, and
 * context-menu and options-menu handlers add the per-row and global actions.
 */
@SuppressWarnings("deprecation")
public class Audio106396 extends SherlockListActivity implements View.OnClickListener {
    static boolean sEnabled = true;
    /**
     * The helper decides in onCreate whether the action bar shows home-as-up.
     */
    private static HomeUpHelper sHelper = new HomeUpHelper();
    /**
     * Receivers are created and registered in onStart, then unregistered and nulled in onStop, so
     * a null field means the receiver is not registered.
     */
    private Audio106396$SetRingtoneReceiver ringtoneReceiver;
    private Audio106396$PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Only one task is kept: refreshPlayerState cancels the previous one before starting another,
     * and onStop cancels and drops it.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState while the dialog
     * shows and restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text of the track-info dialog. setTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and the saved-instance bundle carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), cleared by
     * showTrackInfo or when an asset cannot be opened, and saved so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch for dialog 3; onDestroy cancels it.
     */
    AsyncTask infoTask;
    /**
     * isNewHtml compares a live stream's URI against this value; it is restored from and written
     * to the bundle.
     */
    volatile String lastHtml;
    /**
     * Set when the playlist comes through the manager service rather than straight from resources.
     * It gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh create. refreshList clears it after its autoplay check has run once
     * with both a playlist and a service present.
     */
    boolean initialLoad;
    private boolean retainedConfig;
    /**
     * The list view's scroll state, read in onRestoreInstanceState and applied once in onResume.
     */
    private Parcelable listState;
    /**
     * The refresh menu item, whose action view becomes a spinner. It is null while no menu exists
     * or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request waiting for refreshItem to exist; onCreateOptionsMenu applies it.
     */
    private boolean showProgress;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved in the bundle.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    /**
     * -1 means the theme has not been read yet; onCreate reads it once.
     */
    int themeId = -1;
    /**
     * Offset between list rows and playlist indices: row + listOffset gives the playlist index,
     * and index - listOffset gives the row.
     */
    private int listOffset;
    /**
     * The activity's own playlist. The service may hold a different one, which isPlaying detects.
     */
    Playlist playlist;
    PlaylistLoader playlistLoader;
    /**
     * View references are looked up lazily by the setters. onStop nulls seekBar and trackTitleView
     * so they are found again after a restart.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last title passed to setTrackTitle, kept even when the view is missing. The receivers
     * compare it with the no-track string, and it is saved in the bundle.
     */
    String statusText;
    /**
     * Supplied through the audio service connection and nulled in onDestroy, so nearly every use
     * checks it for null first.
     */
    AudioService audioService;
    private Audio106396$AudioServiceReceiver audioReceiver;
    private Audio106396$AudioCacheServiceReceiver cacheReceiver;
    /**
     * Describes the AudioCacheService binding. onStart binds when cacheBound is false, and onStop
     * unbinds only when it is true.
     */
    boolean cacheBound;
    AudioCacheService cacheService;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playlistMode = PlaybackMode.STREAM;
    /**
     * The single toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * serviceStarted is set as soon as a bind is requested, so onStart does not bind a second time
     * before the connection arrives. onStop unbinds when either flag is set.
     */
    boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate the context-menu entries and their handlers. shareMenuEnabled gates the
     * share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean inProgress = false;
    /**
     * The handler is created with the activity, so runnables posted to it run later on the
     * activity's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read at the end of onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    
    /**
     * Each connection object receives this activity, so the service callbacks can update its
     * fields.
     */
    private ServiceConnection audioConnection = new Audio106396PlayerServiceConnection(this);
    
    private ServiceConnection cacheConnection = new Audio106396CacheServiceConnection(this);
    /**
     * Blinks the current-time view while paused. Paused starts the blinking; Playing, Stopped and
     * Preparing stop it.
     */
    PositionTicker ticker = new PositionTicker(new Audio106396BlinkRunnable(this));
    /**
     * Posted on the seek bar one second after each updateSeekBar call while the service is
     * playing.
     */
    Runnable seekUpdater = new Audio106396ProgressRunnable(this);
    
    /**
     * Builds "title (year, album, artist)" with empty parts dropped, appends the URI when the item
     * asks for it to be shared, and wraps the result in the listening_to string. Example: title
     * "Song", no year, album "LP", artist "Bob" gives "Song (LP, Bob)". With no title the URI
     * alone is used, and a null item gives an empty inner text.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.getTitle();
            if (result != null && result.length() > 0) {
                // Despite its name, the local title holds the item's year, which leads the
                // bracketed part.
                String title = item.getYear();
                String album = item.getAlbum();
                String artist = item.getArtist();
    
                boolean hasTitle = (title != null && title.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                
                // The first present part opens the bracket and later parts are comma-prefixed, so
                // a year of "1999" alone gives " (1999)".
                if (hasTitle || hasAlbum || hasArtist) {
                    result += " (";
                    if (hasTitle) {
                        result += title;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                    } else if (hasArtist) {
                        result += artist;
                    }
                    result += ")";
                }
                // The URI follows after one space, for example "Song (LP) uri".
                if (item.shouldShareUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.getUri();
                }
            } else {
                String s = item.getUri();
                if (s != null && s.length() > 0) {
                    result = item.getUri();
                } else {
                    result = "";
                }
            }
        }
        // The text is always passed through the listening_to format, even when the inner text is
        // empty.
        return getString(R.string.listening_to, result);
    }
    
    /**
     * Checks, in turn, for mounted external storage, a playlist, a valid item, an item that is not
     * a live stream and, for ringtones, telephony. Each failure shows a long toast and returns. On
     * success SetRingtoneService is started with the item, folder and type, and ringtoneReceiver
     * is registered for its RINGTONE_SET and ERROR actions.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        // getRingtoneLabel throws for any type other than ringtone, notification
                        // or alarm, so type must be one of those three.
                        String typeString = getRingtoneLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        
                        // Ringtones are refused on devices without a phone radio, while
                        // notification and alarm sounds are still allowed.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                            
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String typeString = getRingtoneLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
            return;
        }
    }
    
    /**
     * Asks the playlist manager to load the JSON playlist file, passing the maximum age in
     * milliseconds. playlistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * answers, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        
        Intent intent = new Intent(
                        "com.dorvanor.cheb.mami.Audio106396.PlaylistManager.action.LOAD", 
                        null, this, Audio106396_PlaylistManager.class);
    
        intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106396_playlist.json");
        intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        
        startService(intent);
    }
        
    /**
     * Shows playlist in lv, restores the saved scroll position and, on the first load, may start
     * playback. Both receivers and onCreate call it after replacing the playlist.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void refreshList(ListView lv) {
        if (lv != null) {
            // The first call creates the adapter. Later calls swap the playlist into the existing
            // adapter, so the list keeps its adapter and rows.
            if (getListAdapter() == null) {
                setListAdapter(
                    new PlaylistAdapter(this, 
                        playlist, R.layout.audio_list_row_audio106396));	
            } else {	
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // This is the position written by saveListState; the defaults of 0 put the first row
            // at the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
    
            // This runs only once a playlist and a service both exist, so initialLoad stays true
            // until a later call finds them. Track 0 starts if the service asked for autoplay, or
            // asked for autoplay when idle and its playlist differs from this one.
            if (initialLoad && playlist != null && audioService != null) {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isAutoPlayRequested() || (audioService.isAutoPlayWhenIdle() && playlistChanged)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Fills the track-info fields from item and an optional stream result; item must not be null.
     * With a non-empty result, the stream's song title is placed two line breaks below the item
     * title. The stream text then lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    void setTrackInfo(AudioItem item, AudioResult result) {
        // AudioResult.empty() is compared by identity, so only that shared instance counts as
        // empty.
        if (result != null && result != AudioResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                .append(result.getStreamStatus() != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.getPeakListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.getMaxListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.getBitrate())))
                .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }
        
    /**
     * Ends the pending fetch by clearing infoTask and pendingItem. It then posts
     * Audio106396PlayTrackRunnable with the item and result to handler instead of running it
     * inline.
     */
    void showTrackInfo(AudioItem item, AudioResult result) {
        infoTask = null;
        pendingItem = null;
                
        if (handler != null) {
            handler.post(new Audio106396PlayTrackRunnable(this, item, result));
        }
    }
    
    void updateShuffleIndicator(PlayOrder mode) {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Any order other than SHUFFLE shows the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Applies the order to both the activity playlist and the service playlist, updates the
     * indicator, and stores the order under PLAYLIST_MODE, where getPlaylistMode reads it. A toast
     * shows only for a non-empty msg, so the options-menu items change the mode silently.
     */
    private void setPlaylistMode(PlayOrder mode, String msg) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            // Choosing SHUFFLE reshuffles the local playlist every time, even when it was already
            // shuffled.
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        boolean servicePlaylistChanged = true;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);
            // The service playlist copies the local shuffle order so both sides step through the
            // same order. It shuffles on its own only when there is no local playlist or the copy
            // fails.
            if (mode == PlayOrder.SHUFFLE) {
                servicePlaylistChanged = (playlist == null || !servicePlaylist.copyShuffleOrder(playlist));
                if (servicePlaylistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // Unknown modes fall back to the off icon.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Pushes the mode to the service and to the local playlist, updates the indicator, persists it
     * under REPEAT_MODE and toasts a non-empty msg. Unlike setPlaylistMode, it sets the mode on
     * the service itself rather than on the service's playlist.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
                
        updateRepeatIndicator(mode);
        
        SharedPreferences sp = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist.
     * For example, while the service plays another playlist, the play button stays visible.
     */
    void updatePlayControls(boolean playing) {
        
        boolean buttonShowsPlaying = playing && isPlaying();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonShowsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonShowsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, uri is non-empty and a file exists at the path
     * the service maps the uri to.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }
    
    /**
     * A null html never counts as new, so onPrepareDialog shows empty info for such a stream
     * instead of fetching.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Selects position in the local playlist, hands the playlist to the service and asks it to
     * play that index. The list adapter must already be set by refreshList, because the item is
     * read through it.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                // Autoplay is switched off before the explicit play request below is sent.
                audioService.setAutoPlay(false);
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling the title view makes the next updateSeekBar take the title from the
                // service's now-playing text.
                trackTitleView = null;
                // If the service is not bound yet, a bind is requested and marked as started;
                // otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is handed over directly, with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's playlist is identical to the activity's current one, the
                // index is left alone. Otherwise the new playlist must be isSameAs the service's,
                // or the method returns without handing anything over.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URI. Example: the service is at index 3, which
                    // holds another item, and the current item is found at 5 in the new list, so
                    // the new playlist's index becomes 5.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            pos = newPlaylist.indexOf(nowPlayingItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(nowPlayingItem.getUri());
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // A result of -1, or any index outside the new playlist, leaves the new
                    // playlist's index unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Whenever the service had a playlist, the new playlist takes the service's
                // playback state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one already shown instead of
     * queueing another.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            TextView total = (TextView) findViewById(R.id.time_total);
            totalTimeView = total;
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds a playlist from the folder and the current modes, without the track arrays, and
     * publishes it as the manager's current playlist. It then starts EXPAND with the
     * resource-array ids and asks for a save afterwards. The spinner shows until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    final void expandPlaylist() {
        Context context = getApplicationContext();
        
        Intent intent = new Intent(
                "com.dorvanor.cheb.mami.Audio106396.PlaylistManager.action.EXPAND",
                null, context, Audio106396_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this)
            .setFolder("Audio106396/playlist_556650_532887_106396")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setActivityClassName(getClass().getName());

        Playlist newPlaylist = expander.build();

        if (newPlaylist != null) {
            Audio106396_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106396_track_files);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106396_track_titles);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106396_track_descriptions);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106396_track_types);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106396_playlist.json");
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            showRefreshProgress();
        } else {
            // If the expander yields nothing, a toast is shown and the list is redrawn with the
            // existing playlist.
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads REPEAT_MODE from preferences and defaults to OFF. valueOf never returns null and
     * throws for an unknown stored name, so the fallbacks to the playlist, the service and OFF run
     * only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences sp = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            result = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Works like getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder result = null;
        SharedPreferences sp = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            result = PlayOrder.valueOf(sp.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first visible row and its pixel top, so refreshList can restore the exact scroll
     * with setSelectionFromTop. For example, row 7 scrolled 20 px above the top saves 7 and -20.
     * The playback state and current track are stored too when a playlist exists.
     */
    private void saveListState() {
        int listIndex = getListView().getFirstVisiblePosition();
        
        int listTop = 0;
        View child = getListView().getChildAt(0);
        if (child != null) {
            listTop = child.getTop();
        }
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                edit.putInt("listTop", listTop);
                if (playlist != null) {
                    edit.putString("playerState", playlist.getPlaybackState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
        
    /**
     * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
     * or stopped. Most controls use it to choose between sending commands to the service and
     * acting locally.
     */
    final boolean isPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()); 
    }
    
    /**
     * Telephony is assumed when no TelephonyManager is returned.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }
    
    /**
     * Chooses the share text in order of priority. First comes the prepared service's now-playing
     * text, skipped when it is the no-track string, plus a shareable URI. Next is the local
     * current item through getNowPlayingText. If the text is still empty, listening_to is used
     * with the app name. The result is a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String not = "";
        
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            not = "";
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                not = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null && nowPlayingItem.shouldShareUri()) {
                if (not.length() > 0) {
                    not += " ";
                }
                not += nowPlayingItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            not = getNowPlayingText(playlist.getCurrentItem());
        }
        
        if (not.length() == 0) {
            not = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
        }
        
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, not);
        return share;
    }

    /**
     * When the menu item does not exist yet, the request is remembered in showProgress and applied
     * by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }        
    }
    
    /**
     * This also clears a pending request, so an expansion that ends before the menu exists leaves
     * no spinner.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showProgress = false;
    }

    /**
     * Looks the seek bar up on every call, since onStop nulls it. The bar is enabled only when the
     * service holds this playlist. If the service is then prepared, the maximum is the duration
     * and the progress is the current position, with -1 shown as 0:00; an unprepared service
     * resets the progress to 0.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // A null title view, as right after playTrack or a restart, makes the title
                    // come from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String time;
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                        setTotalTime(time);
                    } else {
                        time = "0:00";
                        setTotalTime(time);
                    }
                    // While the service is playing, seekUpdater is posted to run one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call, replacing the previous one, and the
                // buttons follow the service's actual playing state.
                seekBar.setOnSeekBarChangeListener(new Audio106396SeekBarListener(this));
                boolean playing = audioService.isPlaying();
                updatePlayControls(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot, so it has to
     * be set before SAVE starts.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.dorvanor.cheb.mami.Audio106396.PlaylistManager.action.SAVE",
                null, this, Audio106396_PlaylistManager.class);
        intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", "Audio106396_playlist.json");
        Audio106396_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    // ======== EVENT HANDLERS ========
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The lifecycle helper runs before the default back handling.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the local playlist to the service and plays its current index, or index 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, prev and next are sent to the service.
                // Otherwise only the local selection moves and the rows are redrawn.
                if (isPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(NextReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Shuffle toggles between the two orders. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each step with a toast.
                PlayOrder order = getPlaylistMode();
                if (order == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id carries the list row set in onCreateContextMenu, and the group id chooses
        // the action. Each case adds listOffset to turn the row into a playlist index. An id of -1
        // or an unknown group goes to the default handling.
        boolean handled = false;
        
        int position = item.getItemId();
        if (position != -1) {
            handled = true;

            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 set the row's track as ringtone, notification or alarm
                        // sound, each only while its flag is on.
                        setRingtone(position += listOffset, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        setRingtone(position += listOffset, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        setRingtone(position += listOffset, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            // Share builds its text from the selected row, not from what is
                            // playing, and falls back to the app name if that text is empty.
                            AudioItem podcastItem = playlist.getItem(position += listOffset);
                            if (podcastItem != null) {
                                String speaking = getNowPlayingText(podcastItem);
                                if (speaking.length() == 0) {
                                    speaking = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, speaking);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }
                // Track info remembers the item and opens progress dialog 3, whose onPrepareDialog
                // starts the fetch.
                case 6: {
                    if (playlist != null) {
                        position += listOffset;
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.getTrackType().isLiveStream();
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a downloadable item that is not a live stream, with
                // and without autoplay. A bound cache service is called directly; otherwise
                // AudioCacheService is started with a DOWNLOAD intent.
                case 11: {
                    if (playlist != null) {
                        position += listOffset;
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable()) {
                            if (!selected.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selected.getUri(), false, true);
                                } else {
                                    Context ctx = getApplicationContext();
                                    Intent startCacheIntent =
                                        new Intent(
                                                "com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD",
                                                null, ctx, AudioCacheService.class);
                                    startCacheIntent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", selected.getUri());
                                    startCacheIntent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", true);
                                    startService(startCacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        position += listOffset;
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable()) {
                            if (!selected.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selected.getUri(), false, false);
                                } else {
                                    Context ctx = getApplicationContext();
                                    Intent startCacheIntent =
                                        new Intent(
                                                "com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD",
                                                null, ctx, AudioCacheService.class);
                                    startCacheIntent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", selected.getUri());
                                    startCacheIntent.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", false);
                                    startService(startCacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one, nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        position += listOffset;
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14: {
                    playTrack(position += listOffset);
                    break;
                }
                case 15: {
                    playTrack(position += listOffset);
                    break;
                }
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // row is its current index.
                case 16: {
                    if (audioService != null && playlist != null) {
                        position += listOffset;
                        boolean serviceStopped = false;
                        serviceStopped = playlist.isSameAs(audioService.getPlaylist());
                        serviceStopped = serviceStopped && playlist.isCurrentIndex(position);
                        if (serviceStopped) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        position += listOffset;
                        boolean serviceStopped = false;
                        serviceStopped = playlist.isSameAs(audioService.getPlaylist());
                        serviceStopped = serviceStopped && playlist.isCurrentIndex(position);
                        if (serviceStopped) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // For the current row, rewind makes the service seek to 0 and resets the cached
                // progress. For any other row, only the cached progress is reset, which needs a
                // bound cache service. The list is redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        position += listOffset;
                        boolean serviceStopped = false;
                        serviceStopped = playlist.isSameAs(audioService.getPlaylist());
                        serviceStopped = serviceStopped && playlist.isCurrentIndex(position);
                        boolean selectionChanged = false;
                        if (serviceStopped) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            selectionChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                selectionChanged = true;
                            }
                        }
                        if (selectionChanged) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete removes the cached copy, directly when the cache service is bound or
                // through a DELETE intent otherwise.
                case 19: {
                    if (playlist != null) {
                        position += listOffset;
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selected.getUri());
                            } else {
                                Context ctx = getApplicationContext();
                                Intent deleteCacheIntent =
                                    new Intent(
                                            "com.dorvanor.cheb.mami.AudioCache.action.DELETE",
                                            null, ctx, AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", selected.getUri());
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The music controls are inflated into the stub; if that yields no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) musicControls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        int color = Color.parseColor("#bebebe");
                        trackTitle.setTextColor(color);
                    } catch (IllegalArgumentException iae) {
                        // use default color from XML resource
                    }
                }
            }
        }
        
        // Each button is optional in the layout and is wired to onClick only when found.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        } 
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        } 
        View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffleBox != null) {
            indicatorShuffleBox.setOnClickListener(this);
        } 
        View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeatBox != null) {
            indicatorRepeatBox.setOnClickListener(this);
        }
       
        // The theme is read once and reused by the action bar and the share text.
        if (themeId == -1) {
            themeId = ActivityUtils.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            
            ActivityUtils.setupActionBar(actionBar, false, sHelper.shouldUseHomeAsUp(this, "classic"));
            
            ActivityUtils.applyActionBarTheme(this, actionBar, themeId);
        }
        
        ListView indexListView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(indexListView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio106396_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            // This ARGB colour has alpha 0x7f, roughly half opaque, and sits over the background
            // image.
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }
        
        boolean hadTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved pending item means a track-info fetch
        // was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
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
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a fresh start may autoplay in refreshList.
        initialLoad = savedInstanceState == null;
        
        // With the manager idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built here from the resource arrays.
        if (!Audio106396_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio106396_track_types, R.array.Audio106396_track_files);
        
            if (playlistExpandable) {
                needsRefresh = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. When track info was showing or
                // being fetched, 0 is passed instead.
                long maxAge = 24 * 60 * 60 * 1000; // one day
                if (showingTrackInfo || hadTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {

                playlist = new PlaylistExpander(this)
                   .setFolder("Audio106396/playlist_556650_532887_106396")
                   .setTracks(this,
                        R.array.Audio106396_track_files, 
                        R.array.Audio106396_track_titles,
                        R.array.Audio106396_track_descriptions,
                        R.array.Audio106396_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();            

                // The built playlist is shown at once, with the indicators taken from preferences.
                refreshList(indexListView);
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());
            }
        } else {
            // While the manager is busy, the playlist arrives later through its broadcast. Only
            // the refresh flags are set, and the spinner shows if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio106396_track_types, R.array.Audio106396_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio106396_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityLifecycleHelper.onCreate(this, contentLayout);
        
        ActivityHelper.onCreate(this);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Records the display rotation; a null display leaves -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu items carry the raw row, not the offset index, because onContextItemSelected
        // adds listOffset itself.
        int position = info.position + listOffset;

        // No entries are added for rows outside the playlist, and the track-info entry needs a
        // non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
            	menu.setHeaderTitle(item.getTitle());
            	menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 0 is About. Dialog 2 is the track-info view, kept in trackInfoView for
        // onPrepareDialog. Dialog 3 is an indeterminate progress dialog shown while info is
        // fetched.
        switch (id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                    .setOnCancelListener(new Audio106396TrackInfoCancelListener(this))
                    .create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new ProgressCancelListener(this));
                 break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets an intent built now, so its text reflects the state when the
        // menu is created.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item stays only when needed, and a spinner requested earlier is shown now
        // that the item exists.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        

        // A running info fetch is cancelled, and the pending item and service reference are
        // dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        // The background drawables are released along with the view reference.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.ListActivity#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row becomes a playlist index, and negative results are ignored.
        int pos = position + listOffset;

        if (pos >= 0) {
            playTrack(pos);
        }

        super.onListItemClick(l, v, position, id);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Refresh saves the scroll position first, because the expanded playlist is shown
            // through refreshList, which restores that position.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                startActivity(createShareIntent());
                handled = true;
                break;
            }
            // The shuffle items change the mode without a toast.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                handled = false; // still need to fall through
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                handled = false; // still need to fall through
                break;
            }
            // The repeat items are handled only when a playlist exists; otherwise they pass on to
            // the later handlers.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // The row of the service's current track, when the service holds this playlist.
                    int current = isPlaying() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
                    if (current != -1) {
                        getListView().setSelection(current - listOffset);
                        handled = true;
                        break;
                    }
                }
                
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }
        
        // Anything not handled here goes to ActivityUtils and then to the default handling.
        return handled || ActivityUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        
        // The scroll position and playback state are saved on every pause.
        saveListState();
        
        // Cleared here and set in onRetainNonConfigurationInstance.
        retainedConfig = false;        
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each section
        // (artist, album, year, stream, description) shows its heading, line and text only when
        // its field is non-empty; otherwise all three are hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView headerTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (headerTitle != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        headerTitle.setText(trackInfoTitle);
                    } else {
                        headerTitle.setText(getString(R.string.track_has_no_title));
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
                        // The scroll is posted so it runs after the new text has been laid out.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToBottomRunnable(this, scrollView));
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. A live stream's URI is fetched as HTML
            // unless isNewHtml rejects it, in which case empty info is shown at once.
            AudioItem selected = pendingItem;
            if (selected != null) {
                boolean liveStream = selected.getTrackType().isLiveStream();
                if (liveStream) {
                    String html = selected.getUri();
                    if (isNewHtml(html)) {
                        pendingItem = selected;
                        Audio106396ItemLoadListener listener =
                            new Audio106396ItemLoadListener(this, selected);

                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        infoTask = htmlTask;
                        htmlTask.execute(html);
                    } else {
                        showTrackInfo(selected, AudioResult.empty());
                    }
                } else {
                    pendingItem = selected;
                    Audio106396InfoLoadListener listener =
                        new Audio106396InfoLoadListener(this, selected);
                    // Assets are opened from the playlist folder joined with the item URI; for
                    // example, folder "f" and URI "a.mp3" give "f/a.mp3". A null or empty folder
                    // leaves the URI alone.
                    if (selected.isAsset()) {
                        infoTask = new MetadataLoader(listener);
                        AssetFileDescriptor fd = null;
                        try {
                            String filename = selected.getUri();
                            String folder = playlist != null ? playlist.getFolder() : "Audio106396/playlist_556650_532887_106396";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            fd = getAssets().openFd(filename);
                            ((MetadataLoader)infoTask).execute(fd);
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the fetch is abandoned and
                            // SaveErrorRunnable is posted with the item.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new SaveErrorRunnable(this, selected));
                            }
                        }
                    } else {
                        // Items that are not assets are read by LocalLoadTask from their URI.
                        LocalLoadTask localTask = new LocalLoadTask(listener);
                        infoTask = localTask;
                        localTask.execute(selected.getUri());
                    }
                }
            } else {
                // Without a pending item, NoItemRunnable is posted.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Checks the submenu entries that match the stored shuffle and repeat modes; unknown
        // repeat modes check the off entry.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subItem = 
                    shuffleSubMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                int repeatSubItemId;
                switch (mode) {
                    case OFF:
                        repeatSubItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatSubItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatSubItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatSubItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists are refreshed here. An EXPANDED status triggers a new
        // expansion, and SAVED triggers a load with a one-day maximum age; any other status does
        // nothing.
        if (playlistExpandable) {

            ActivityLifecycleHelper.onRestart();
            
            PlaylistStatus applicationStatus =
                Audio106396_PlaylistManager.getStatus(this);
        
            if (applicationStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (applicationStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Applied in onResume, once the list is ready.
        listState = state.getParcelable("listState");
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // The saved state is used once and then dropped, so later resumes do not jump back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a restart caused by a configuration change; onPause clears the flag.
        retainedConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here have to match those read in onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Only a pending item is saved, and onCreate treats its presence as a fetch in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while the dialog is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        ActivityLifecycleHelper.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActivityUtils.refreshActionBarTheme(actionBar, themeId);

        // get current playlist mode from preferences
        playlistMode = PodcastPreferences.getPlaybackMode(this);
        
        // The cache service is bound first, so the cache task the audio connection starts finds it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio service is bound with a START action only when it is neither bound nor already
        // requested. serviceStarted blocks a second bind before the connection arrives.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.dorvanor.cheb.mami.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
       
        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // them, so each start registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvanor.cheb.mami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio106396$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvanor.cheb.mami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio106396$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvanor.cheb.mami.Audio106396.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio106396$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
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
            // This receiver gets the activity through its field, which is set before registration
            // so onReceive can use it.
            cacheReceiver = new Audio106396$AudioCacheServiceReceiver();
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, filter);
        }
        
    	// The seek bar is refreshed at the end of every start.
    	updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio106396_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbinds whenever a bind was requested, even if no connection arrived, and resets both
        // flags so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
            
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The view references are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Any spinner, shown or pending, is cleared.
        hideRefreshProgress();
            
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Restarts the cache state task; runs at the end of every audio service connect.
     */
    static void refreshPlayerState(Audio106396 activity) {
        // Cancels any running task and starts a new one, since an AsyncTask instance can execute
        // only once. The cache receiver also calls this for every cache broadcast it gets.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
        }
        activity.trackInfoTask = new TrackInfoTask();
        activity.trackInfoTask.activity = activity;
        activity.trackInfoTask.execute();
    }

}
