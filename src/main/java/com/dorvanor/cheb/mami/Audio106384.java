/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls. Each row has a context menu for ringtones, sharing, caching and track info, and there
 * is also an options menu. onCreate either builds the playlist from resource arrays or asks the
 * playlist manager for it. Most user actions become intents or direct calls to the bound services.
 * The playlist, audioService and cacheService fields are the shared state, and every handler
 * null-checks them first, because any of them can be missing at any time. onStop undoes, in
 * reverse, the binding and receiver registration that onStart performs.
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
import android.content.res.AssetManager;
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
 * Activity that shows one playlist with transport controls. Playback runs in AudioService, which
 * the activity binds to in onStart. Loading, expanding and saving the playlist run in
 * Audio106384_PlaylistManager, and caching runs in AudioCacheService. Each of these is driven by
 * intents, and results come back through the broadcast receivers registered in onStart.
 */
@SuppressWarnings("deprecation")
public class Audio106384 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * These keys go into the activity's own preferences (getPreferences). saveListPosition writes
     * them and refreshList reads the scroll part back.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String LIST_TOP = "listTop";
    /**
     * Written by saveListPosition as the enum name of the playlist's playback state, only when a
     * playlist exists.
     */
    private static final String PLAYER_STATE = "playerState";
    /**
     * Written by saveListPosition as the playlist's current index, which may be -1, only when a
     * playlist exists.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Repeat and shuffle modes are kept in the named "com.dorvanor.cheb.mami.AudioActivity"
     * preferences file, not the per-activity one. getRepeatMode, getPlaylistMode and both setters
     * must use that same file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Holds a PlayOrder constant name. setShuffleMode writes it, and getPlaylistMode parses it
     * back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * PLAYLIST_FILE is the file name the playlist manager loads and saves. PLAYLIST_URL is the
     * path handed to PlaylistExpander.
     */
    private static final String PLAYLIST_FILE = "Audio106384_playlist.json";
    /**
     * Also the fallback folder for building asset paths in onPrepareDialog when no playlist exists
     * yet.
     */
    private static final String PLAYLIST_URL = "Audio106384/playlist_556650_532887_106384";
    /**
     * Static, so one helper serves every instance. onCreate asks it, together with STYLE, whether
     * the action bar shows home as up.
     */
    private static HomeUpHelper styleHelper = new HomeUpHelper();
    /**
     * Null until onCreate builds the playlist or a load delivers it. Almost every method checks it
     * for null before use, and expandPlaylist's local variable of the same name shadows it.
     */
    Playlist playlist;
    PlaylistLoader refreshTask;
    /**
     * At most one cache task is kept. updateUi cancels the old one before starting a new one, and
     * onStop and clearCacheState cancel it and drop the reference.
     */
    private Audio106384CacheRefreshTask loadTask;
    private Audio106384$PlaylistManagerReceiver playlistReceiver;
    /**
     * The current-time view, found lazily by setProgressText and then cached. It is
     * package-visible, unlike the total-time view.
     */
    TextView blinkView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    static boolean defaultFlag = true;
    /**
     * Null until the audio connection supplies the service. onDestroy clears it. Every use is
     * guarded by a null check or by isPlaying, which includes that check.
     */
    AudioService audioService;
    /**
     * When non-null, the context menu calls the cache service directly. When null, download and
     * delete fall back to AudioCacheService intents, and cancel does nothing.
     */
    AudioCacheService cacheService;
    /**
     * onStart binds the cache service only while this is false. onStop unbinds only while it is
     * true, then resets it.
     */
    boolean cacheBound;
    /**
     * -1 means the theme has not been looked up yet. onCreate fills it once, and the action bar
     * theming and app-name lookups reuse it.
     */
    int themeIndex = -1;
    private static final String STYLE = "classic";
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private Audio106384$AudioServiceReceiver audioReceiver;
    private Audio106384$SetRingtoneReceiver ringtoneReceiver;
    private Audio106384$AudioCacheServiceReceiver cacheReceiver;
    /**
     * Package-visible so the receivers can compare it, and saved under "StatusText" so a recreated
     * activity shows the same title.
     */
    String statusText;
    /**
     * onStop clears it together with serviceBinding. playTrack binds with its play intent only
     * while it is false.
     */
    boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding, so that onStart does not issue a second bind.
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Replaced on every updateNowPlaying call and nulled in onStop, so it refers to the current
     * layout.
     */
    SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These four flags are initialised true and gate both the context menu entries in
     * onCreateContextMenu and the matching actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of wiring the
     * ShareActionProvider.
     */
    private boolean showShareAction = true;
    boolean playRequested = false;
    /**
     * Decides three things: whether onCreate loads the saved file or builds from resources,
     * whether onRestart reacts to the manager status, and whether onStop saves. It is also kept in
     * the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null, so the
     * progress indicator calls have nothing to show.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only between a menu creation that kept the refresh item and nothing else;
     * showProgressIndicator and hideProgressIndicator swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Filled by onSaveInstanceState and onRestoreInstanceState. onResume applies it once and then
     * clears it.
     */
    private Parcelable listState;
    /**
     * Added to adapter positions to turn them into playlist indexes. Context menu items carry the
     * raw position as their id, and the offset is added again on selection.
     */
    private int listOffset;
    private boolean retainingConfig;
    /**
     * Set when a progress indicator is requested before the options menu has created refreshItem.
     * onCreateOptionsMenu shows the indicator once the item exists.
     */
    private boolean startProgressWhenReady;
    boolean autoStart;
    /**
     * Created with the activity on the main thread, so runnables posted to it from background
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;
    PositionTicker progressTicker = new PositionTicker(new Audio106384BlinkTask(this));
    /**
     * Posted by updateNowPlaying to the seek bar with a 1000 ms delay, and only while the service
     * reports playing.
     */
    Runnable progressUpdater = new Audio106384ProgressUpdateTask(this);
    /**
     * While paused, Audio106384BlinkTask shows the time view on a tick when this is true and hides it
     * otherwise, then flips it.
     */
    boolean blinkVisible;
    /**
     * These six fields hold the track info dialog text. updateTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog(2) shows
     * them.
     */
    String detailTitle;
    String detailAlbum;
    String detailArtist;
    /**
     * Stored under the "TrackInfoYear" key and shown in the year row, whose heading
     * onPrepareDialog relabels as genre.
     */
    String detailGenre;
    String detailComment;
    String detailDescription;
    /**
     * Restored from "ShowingTrackInfo". When true, onPrepareDialog(2) fills the dialog,
     * onSaveInstanceState records its scroll offset, and onCreate loads the playlist with a max
     * age of 0.
     */
    boolean detailsDialogShown;
    /**
     * Scroll offset of the track info dialog, saved as "TrackInfoScrollY" and defaulting to 0 when
     * restored.
     */
    int scrollPosition;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog and onSaveInstanceState skip their work
     * while it is null.
     */
    private View trackInfoView;
    /**
     * The track whose info dialog is being prepared. It is saved in the instance state, so a
     * recreated activity still knows which track was being looked up.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, either HtmlFetchTask, MetadataLoader or LocalLoadTask. It is kept so
     * onDestroy can cancel it, and cleared by postTrackInfo or when the asset cannot be opened.
     */
    AsyncTask trackInfoTask;
    /**
     * hasNewHtml returns false for this URI. A stream with this URI therefore gets an empty result
     * instead of a new fetch.
     */
    volatile String failedPath;
    /**
     * Bound to AudioService by onStart or playTrack, and unbound in onStop whenever serviceBound
     * or serviceBinding is set.
     */
    private ServiceConnection audioConnection = new Audio106384PlayerServiceConnection(this);
    /**
     * Bound to AudioCacheService in onStart, and unbound in onStop only while cacheBound is true.
     */
    private ServiceConnection playlistConnection = new Audio106384CacheServiceConnection(this);

    /**
     * Builds the "listening to" text for an item. A non-empty title is followed by the available
     * artist, album and year in brackets. For example, title "Song", artist "A", no album and year
     * "1990" give "Song (A, 1990)". With an empty title the URI is used instead. A null item, or
     * an item with no title and no URI, passes an empty string into the template.
     */
    private String describeItem(AudioItem item)
    {
        // Starts as the title. It is either extended with details and the URI, or replaced by the
        // URI or an empty string.
        String description;
        if (item != null)
        {
            description = item.getTitle();
            if (description != null && description.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets appear only if at least one detail exists, so a title with none stays
                // bare. With album "B" and year "2001" but no artist, "Song" becomes "Song (B,
                // 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = description + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    description = details + ")";
                }
                // The URI is appended only on the non-empty-title path. On the fallback path the
                // URI is already the whole text.
                if (item.shouldShareUri())
                {
                    // The description always starts with the non-empty title here, so this check
                    // only decides whether a separating space is needed.
                    if (description.length() > 0)
                    {
                        description = description + " ";
                    }
                    description = description + item.getUri();
                }
            }
            else
            {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0)
                {
                    description = item.getUri();
                }
                else
                {
                    description = "";
                }
            }
        }
        else
        {
            description = "";
        }
        // The built text is only the argument; the listening_to template supplies the surrounding
        // words in every case, including the empty one.
        return getString(R.string.listening_to, description);
    }

    /**
     * Preconditions are checked in this order: external storage mounted, playlist present, index
     * valid, item not a live stream, and for TYPE_RINGTONE a telephony-capable device. Each
     * failure shows a long toast. On success the item, folder and type are handed to
     * SetRingtoneService, whose result comes back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                // An out-of-range index yields a null item, which ends in the
                // could-not-get-selected-item toast, not an exception.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Live streams are refused. The message names the requested type, so
                    // ringtoneType must be one of the three RingtoneManager types;
                    // getRingtoneTypeName throws for anything else.
                    if (item.getTrackType().isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The explicit intent names SetRingtoneService, and the three extras carry
                        // the parcelable item, the playlist folder and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // The type name is resolved here too, so even with no storage an unsupported type
            // throws before any toast appears.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE. maxAge is in milliseconds: onCreate passes
     * 0 while track info is shown or pending and 86400000 (24 hours) otherwise, and onRestart
     * passes 86400000. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // The action string picks the LOAD operation, and the component is the manager class, so
        // the intent goes to that service directly.
        Intent intent = new Intent("com.dorvanor.cheb.mami.Audio106384.PlaylistManager.action.LOAD", null, this,
                Audio106384_PlaylistManager.class);
        intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The first call creates the adapter; later calls swap the playlist into the existing adapter.
     * The scroll position stored by saveListPosition is then restored. The list argument is only
     * checked for null; the restore uses getListView().
     */
    void refreshList(ListView list)
    {
        if (list != null)
        {
            // The adapter is built from the playlist held at that moment, which may be null when
            // expansion failed.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio106384));
            }
            else
            {
                // The cast relies on the adapter always being a PlaylistAdapter, which is the only
                // kind set in this class.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // The stored position is re-applied on every call, not only the first. This lets a
            // list that is rebuilt after the refresh action return to the row saved just before
            // it; with no saved data it goes to 0, 0, the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt(LIST_INDEX, 0);
                int top = prefs.getInt(LIST_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Autoplay is considered only on a fresh start. autoStart stays true until both the
            // playlist and the service exist, so a later call can still trigger it.
            if (autoStart && playlist != null && audioService != null)
            {
                // isSameAs compares the playlist the activity holds with the one the service
                // already plays.
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this means isAutoPlayRequested() || (isAutoPlayWhenIdle() &&
                // !active). A stopped service that already holds this playlist is not restarted.
                if (audioService.isAutoPlayRequested() || audioService.isAutoPlayWhenIdle() && !active)
                {
                    playTrack(0);
                }
                autoStart = false;
            }
        }
    }

    /**
     * Fills the track info dialog fields. item must be non-null. A non-empty stream song title is
     * placed under the item title after a blank line. Artist, album and year are always blanked
     * here, so onPrepareDialog hides those rows.
     */
    void updateTrackInfo(AudioItem item, AudioResult result)
    {
        // The != compares references, so only the shared empty() instance counts as "no data".
        if (result != null && result != AudioResult.empty())
        {
            // The platform line separator, which is "\n" on Android, joins the dialog's lines.
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
            {
                // With item title "Radio X" and song title "Live set", the title becomes "Radio
                // X", a blank line, then "Live set".
                detailTitle = item.getTitle() + separator + separator + result.getSongTitle();
            }
            else
            {
                detailTitle = item.getTitle();
            }
            // The stream text is five lines joined by the platform line separator: online/offline
            // status, current and unique listeners, peak listeners, max listeners, and bitrate.
            detailComment = new StringBuilder()
                    .append(result.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.getCurrentListeners(), result.getUniqueListeners())).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, result.getPeakListeners())).append(separator)
                    .append(getString(R.string.metadata_max_listeners, result.getMaxListeners())).append(separator)
                    .append(getString(R.string.metadata_bitrate, result.getBitrate()))
                    .toString();
        }
        else
        {
            detailTitle = item.getTitle();
            detailComment = "";
        }
        detailArtist = "";
        detailAlbum = "";
        detailGenre = "";
        // The description comes from the item in both branches, so it never depends on the stream
        // result.
        detailDescription = item.getDescription();
    }

    /**
     * The in-flight task and the pending track are cleared first, so a recreation after this point
     * does not restart the lookup. The dialog update is posted to uiHandler and runs on the main
     * thread.
     */
    void postTrackInfo(AudioItem item, AudioResult result)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (uiHandler != null)
        {
            // The task holds the item and result, so the values are captured now even though the
            // dialog update runs later.
            uiHandler.post(new Audio106384TrackPrepareTask(this, item, result));
        }
    }

    /**
     * Only SHUFFLE shows the on drawable; SEQUENTIAL and any other order show off. A null order
     * would throw NullPointerException at the switch. A layout without the indicator is skipped
     * silently.
     */
    void updateShuffleIndicator(PlayOrder order)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (order)
            {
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
     * Applies the play order to the activity's playlist and to the service's playlist. When
     * shuffling, the service playlist copies the activity's shuffle order. It shuffles on its own
     * only if there is no activity playlist or the copy fails. The mode is then persisted, and a
     * toast is shown only for a non-empty message; the menu path passes null.
     */
    private void setShuffleMode(PlayOrder order, String message)
    {
        if (playlist != null)
        {
            playlist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE)
            {
                // The order is set before shuffling, and every call with SHUFFLE reshuffles, even
                // when the playlist was already shuffled.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.copyShuffleOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        // The same named file that getPlaylistMode reads. commit writes synchronously, so the mode
        // is stored before the method returns.
        SharedPreferences prefs = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF, ONE_TRACK and ALL_TRACKS each have a drawable, and any other value shows the off
     * drawable. A null mode would throw at the switch.
     */
    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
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
     * Pushes the repeat mode to the service and to the playlist, whichever exist, then persists
     * it. A toast is shown only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            // The service is updated first and separately from the playlist, so repeat takes
            // effect even when the service holds a different playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist; otherwise the play button shows. Both views are looked up on first use and then
     * cached.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        // If the service plays another playlist, isPlaying is false here, so this screen shows the
        // play button even while audio is running.
        boolean showPause = playing && isPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the cached file exists
     * on disk.
     */
    boolean isCached(String uri)
    {
        // The && chain stops early, so getPath is never called without a service, and the File is
        // never built from a null or empty URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Runs at the end of every audio service connect and after a playlist is loaded or expanded.
     * It starts the cache task that brings the cache states of the list in line with the service
     * and the cached files; a task still running is cancelled first.
     */
    void updateUi()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        // A fresh task is created each time because an AsyncTask instance can execute only once.
        // player is assigned before execute, so the task has the activity from its first step.
        loadTask = new Audio106384CacheRefreshTask();
        loadTask.player = this;
        loadTask.execute();
    }

    /**
     * Runs when the cache service drops: the cache task is cancelled and the service is let go, so
     * the context menu falls back to the cache intents.
     */
    void clearCacheState()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Without the reference, isCached returns false for every URI until a new connection sets
        // it again.
        cacheService = null;
    }

    /**
     * False for a null URI and for the URI recorded in failedPath.
     */
    boolean hasNewHtml(String uri)
    {
        // With failedPath null, any non-null URI returns true, because equals(null) is false.
        return uri != null && !uri.equals(failedPath);
    }

    /**
     * Makes index current, hands the playlist to the service and sends the play action with
     * TRACK_INDEX. If the adapter has no item at index or the service is not bound, only the
     * current index changes.
     */
    void playTrack(int index)
    {
        if (playlist != null)
        {
            // The cursor moves even when nothing below runs, so a click with no service still
            // changes the highlighted track.
            playlist.setCurrentIndex(index);
        }
        // The adapter's item at the same index is used only as a presence check before the service
        // is involved.
        if (getListAdapter().getItem(index) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Autoplay is switched off before the explicit play intent, so only this request
            // starts playback.
            audioService.setAutoPlay(false);
            // The action string and the target class both come from the service instance, so this
            // code names no concrete service actions.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlaying look it up again and
            // reset the title from the service's now-playing text.
            trackTitleView = null;
            // Before the first connection the same play intent is used to bind. Once bound, the
            // seek bar is refreshed immediately.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Gives a reloaded or expanded playlist to the service without losing the service's place in
     * it. If the service holds a playlist that is not the same as newPlaylist, the method returns
     * without changing the service. When the service has no playlist, newPlaylist is handed over
     * as it is.
     */
    void onPlaylistChanged(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                // Called before the isIdenticalTo and isSameAs checks below, every time a service
                // playlist exists.
                Playlist.prepareComparison();
                // When the service already holds the activity's own playlist, index carrying is
                // skipped, and only the playback state below is copied.
                if (!current.isIdenticalTo(playlist))
                {
                    if (!current.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist, first as an
                    // item and then by URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that newPlaylist does not accept, such as a failed search, leaves
                    // newPlaylist's own current index in place.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's current playback state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // refresh follows every setPlaylist in this class, here as in playTrack and onClick.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing toasts. Null or
     * empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Created once with empty text; later calls only replace the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The view is cached after the first lookup and, unlike the title and seek bar, is not cleared
     * in onStop.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    final void setProgressText(String currentTime)
    {
        if (blinkView == null)
        {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null)
        {
            blinkView.setText(currentTime);
        }
    }

    /**
     * Builds an empty playlist carrying the stored shuffle and repeat modes and places it in the
     * manager. The manager is then asked to expand it from the four track resource arrays and save
     * the result to PLAYLIST_FILE. The progress indicator stays until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives. If build returns null, a toast is shown and the current list is
     * redisplayed.
     */
    final void expandPlaylist()
    {
        // Built with the application context, and given the EXPAND action and the manager class as
        // target.
        Intent intent = new Intent("com.dorvanor.cheb.mami.Audio106384.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio106384_PlaylistManager.class);

        // Each setter returns the expander, so the result is reassigned at every step of the
        // chain.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander = expander.setFolder(PLAYLIST_URL);
        expander = expander.setLoadMode(PlaylistLoadMode.AUTOMATIC);
        // The modes come from the shared preferences file, so the expanded playlist keeps the
        // user's shuffle and repeat choices.
        expander = expander.setPlayOrder(getPlaylistMode());
        expander = expander.setRepeatMode(getRepeatMode());
        expander = expander.setActivityClassName(getClass().getName());
        Playlist playlist = expander.build();

        if (playlist != null)
        {
            // setCurrentPlaylist is static, so the playlist object reaches the manager within the
            // process instead of through the intent. It must be set before startService.
            Audio106384_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio106384_track_files);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio106384_track_titles);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio106384_track_descriptions);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio106384_track_types);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressIndicator();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // The list is redrawn with whatever playlist the activity already holds.
            refreshList(getListView());
        }
    }

    /**
     * statusText keeps the text so it survives in the saved instance state. The receivers also
     * compare it against the no_track string.
     */
    final void setTrackTitle(String textToUse)
    {
        statusText = textToUse;
        if (trackTitleView == null)
        {
            // Looked up again after playTrack or onStop set the cached view to null.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(textToUse);
        }
    }

    /**
     * The stored name wins, and OFF is the default when the key is absent. The playlist and
     * service fallbacks apply only if the preferences object is null. A stored name must match a
     * RepeatMode constant, because valueOf throws otherwise.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String modeName = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        // valueOf either returns a constant or throws, so mode stays null only when
        // getSharedPreferences returned null.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rules as getRepeatMode: the stored name wins, the default is SEQUENTIAL, and an unknown
     * name makes valueOf throw.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder order = null;

        SharedPreferences prefs = getSharedPreferences("com.dorvanor.cheb.mami.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String modeName = prefs.getString(PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name());
            order = PlayOrder.valueOf(modeName);
        }
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.getPlayOrder();
            }
            else if (audioService != null)
            {
                order = audioService.getPlayOrder();
            }
            else
            {
                order = PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Records the first visible row and its pixel offset for setSelectionFromTop in refreshList.
     * The offset is negative when the row is partly scrolled off. For example, row 5 scrolled 20
     * px above the top stores index 5 and top -20. Player state and current index are added only
     * when a playlist exists.
     */
    private void saveListPosition()
    {
        int firstVisible = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // An empty list has no child at position 0, so the offset falls back to 0.
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX, firstVisible);
                editor.putInt(LIST_TOP, top);
                if (playlist != null)
                {
                    // Stored as the enum name of the playback state.
                    editor.putString(PLAYER_STATE, playlist.getPlaybackState().name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this one. Handlers
     * use it to decide whether a control goes to the service or only moves the local cursor.
     */
    final boolean isPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService
                .getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as capable. The result is false only when the phone type
     * is PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a tablet reporting PHONE_TYPE_NONE gives false. A phone with GSM or CDMA, or a
        // null service, gives true.
        return (telephony == null || (telephony != null && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Prefers the service's now-playing text, skipping it when it equals no_track, and adds the
     * URI when the item allows sharing it. Without a service track, the current playlist item is
     * described instead. An empty result falls back to the activity title.
     */
    private Intent createShareIntent()
    {
        String shareMessage = "";
        String currentTrack = "";
        Intent share = null;

        // The service branch is taken only when the service is prepared, and then even if it is
        // playing a different playlist.
        if (audioService != null && audioService.isPrepared())
        {
            currentTrack = audioService.getNowPlayingText();
            if (currentTrack != null
                    && currentTrack.length() > 0
                    && !currentTrack.equals(getString(R.string.no_track)))
            {
                // A now-playing text equal to the no_track string is treated as no text at all.
                shareMessage = getString(R.string.listening_to, currentTrack);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                if (item.shouldShareUri())
                {
                    if (shareMessage.length() > 0)
                    {
                        shareMessage += " ";
                    }
                    shareMessage += item.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem item = playlist.getCurrentItem();
            shareMessage = describeItem(item);
        }
        // With no service track and no current item, the message becomes the listening_to template
        // around the app name for themeIndex.
        if (shareMessage.length() == 0)
        {
            shareMessage = getString(R.string.listening_to, ActivityUtils.getAppName(
                    this, themeIndex));
        }
        // A plain-text ACTION_SEND intent carrying the message as EXTRA_TEXT, which the share
        // provider or startActivity hands to another app.
        share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareMessage);

        return share;
    }

    /**
     * If the options menu has not created refreshItem yet, the request is remembered and
     * onCreateOptionsMenu shows the indicator.
     */
    private void showProgressIndicator()
    {
        if (this.refreshItem != null)
        {
            // A layout with an indeterminate progress bar replaces the refresh icon in the action
            // bar.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation does not show a stale spinner.
     */
    final void hideProgressIndicator()
    {
        if (this.refreshItem != null)
        {
            // A null action view restores the item's normal icon.
            refreshItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it. It is enabled only
     * while the service holds this playlist, and a -1 position or duration is shown as 0:00. The
     * listener is attached again on each call.
     */
    final void updateNowPlaying()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        String current;

        if (progressBar != null)
        {
            if (audioService != null && isPlaying())
            {
                progressBar.setEnabled(true);
                // When the service is not prepared, only the progress is reset. The title, times
                // and updater are left alone.
                if (audioService.isPrepared())
                {
                    // The maximum is set before the progress, because SeekBar clamps progress to
                    // the current maximum.
                    progressBar.setMax(audioService.getDuration());
                    // The title is fetched only when the cached view was dropped by playTrack or
                    // onStop, so regular updates do not overwrite it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 resets the bar and label instead of passing -1 to
                    // setProgress.
                    if (currentPos != -1)
                    {
                        progressBar.setProgress(currentPos);
                        current = TimeFormatter.format(currentPos);
                        setProgressText(current);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setProgressText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        String total = TimeFormatter.format(duration);
                        setTotalTime(total);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // The one-second progressUpdater is scheduled only while the service reports
                    // playing.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }
                // A new listener is attached on every call and replaces the previous one, so only
                // one listener is ever active.
                Audio106384ProgressSeekListener l = new Audio106384ProgressSeekListener(this);
                if (l != null)
                {
                    progressBar.setOnSeekBarChangeListener(l);
                }
                // The buttons follow the service's own playing flag together with isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Places the activity's playlist in the manager and asks it to write PLAYLIST_FILE. The
     * PLAYLIST_SAVED broadcast needs no handling.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.dorvanor.cheb.mami.Audio106384.PlaylistManager.action.SAVE", null, this,
                Audio106384_PlaylistManager.class);
        intent.putExtra("com.dorvanor.cheb.mami.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager gets the activity's playlist through the static setter before the SAVE
        // intent is started, as in expandPlaylist.
        Audio106384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // No request codes are handled here; every result goes to the superclass.
        switch (requestCode)
        {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The helper runs before super.onBackPressed, which finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed(); //Exit the activity
    }

    /**
     * Play sends the current index (0 without a playlist) and PLAYER_TYPE 0. Prev and next go to
     * the service only when it holds this playlist. Otherwise they just move the local cursor and
     * redraw the list, without starting playback. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play hands this activity's playlist to the service first, so pressing play
                    // switches the service over even if it held another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent svc = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    svc
                            .putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", playlist != null ? playlist
                                    .getCurrentIndex() : 0);
                    svc.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
                    startService(svc);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are sent whatever playlist the service holds, unlike prev and
                    // next.
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // The cursor moves and the adapter redraws, but nothing is sent to the
                    // service.
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, com.dorvanor.cheb.mami.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(NextReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, com.dorvanor.cheb.mami.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // The toggle reads the stored mode. A stored SEQUENTIAL becomes SHUFFLE with the
                // shuffle-on toast, and anything else becomes SEQUENTIAL.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
                {
                    setShuffleMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Each press advances one step, and setRepeatMode persists the step and shows its
                // toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the raw list position set in onCreateContextMenu. listOffset turns it
     * into a playlist index, and the group id selects the action. An id of -1 and unknown groups
     * are handed to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result = false;
        int index = item.getItemId();

        // -1 is not a valid list position, so such ids reach the superclass unchanged.
        if(index != -1)
        {
            // With position 4 and a listOffset of 0, the playlist index is 4.
            index += listOffset;

            switch (item.getGroupId())
            {
                case 1: // set as ringtone
                    // Each flag is checked again here, so an entry the menu should not offer still
                    // does nothing.
                    if (ringtoneEnabled)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationEnabled)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmEnabled)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4: // share
                    if (shareEnabled)
                    {
                        Intent share = null;
                        // The shared item is described with describeItem, unlike the options menu
                        // share, which prefers the service's now-playing text.
                        if (playlist != null)
                        {
                            AudioItem sharedItem = playlist.getItem(index);
                            if (sharedItem != null)
                            {
                                String shareMessage = describeItem(sharedItem);
                                if (shareMessage.length() == 0)
                                {
                                    shareMessage = getString(R.string.listening_to,
                                            ActivityUtils.getAppName(this, themeIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            trackItem.getTrackType().isLiveStream();
                            // Recorded before showDialog so onPrepareDialog(3) finds the track,
                            // and so onSaveInstanceState can keep it.
                            pendingTrack = trackItem;
                            // Dialog 3 is the progress dialog. onPrepareDialog(3) starts the
                            // lookup for pendingTrack.
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && !downloadItem.getTrackType().isLiveStream())
                        {
                            // A bound cache service is called directly and the intent is skipped.
                            // The last argument is true here and false for download-only, matching
                            // the AUTOPLAY extra of the fallback intent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(downloadItem.getUri(), false, true);
                                // This break leaves the whole switch, so the fallback intent is
                                // skipped and result is still set to true afterwards.
                                break;
                            }
                            Intent download = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", downloadItem.getUri());
                            download.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", true);
                            startService(download);
                        }
                    }
                    break;
                }

                case 12: // download only
                {
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && !downloadItem.getTrackType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(downloadItem.getUri(), false, false);
                                break;
                            }
                            Intent download = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", downloadItem.getUri());
                            download.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                    break;
                }

                case 13: // cancel download
                {
                    // Cancelling needs a bound cache service; there is no intent fallback as there
                    // is for download and delete.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null)
                        {
                            cacheService.cancelDownload(cancelItem.getUri());
                        }
                    }
                    break;
                }

                case 14:
                    // Groups 14 and 15 both just play the row.
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    break;

                case 16: // pause
                    // Pause is sent only when the row is the current track of the playlist the
                    // service holds; any other row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    // The same guard as pause: only the current row of the service-held playlist
                    // is stopped.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18: // rewind to the beginning
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        // For the track currently playing from this playlist, the service seeks to
                        // 0 and the cached position is reset. For any other track only the cached
                        // position is reset. The list is redrawn only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: // delete cached file
                {
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(deleteItem.getUri());
                                // As with downloads, the direct call breaks out of the switch, so
                                // the DELETE intent is sent only without a bound service.
                                break;
                            }
                            Intent delete = new Intent("com.dorvanor.cheb.mami.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", deleteItem.getUri());
                            startService(delete);
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups return straight away, so result is not set to true for them.
                    return super.onContextItemSelected(item);
            }
            // Reached after every handled group, even when its guard stopped the action, so the
            // menu event counts as consumed.
            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Setup order: inflate the controls stub, wire the buttons, theme the action bar, restore
     * saved state, then obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String valueColor = null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id it has in music_controls.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
            {
                // The stub is hidden when inflation gives no view.
                controlsStub.setVisibility(View.GONE);
            }
            else
            {
                TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleView != null)
                {
                    // The text colour is parsed from this literal; if parsing fails, the layout's
                    // default colour is kept.
                    valueColor = "#bebebe";
                    if (valueColor != null)
                    {
                        try
                        {
                            int color = Color.parseColor(valueColor);
                            titleView.setTextColor(color);
                        }
                        catch (IllegalArgumentException e)
                        {
                        }
                    }
                }
            }
        }
        // The buttons are cached in the same fields that updatePlayPauseButtons fills, so it does
        // not look them up again later.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        View shuffle = findViewById(R.id.indicator_shuffle_box);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        View repeat = findViewById(R.id.indicator_repeat_box);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }
        // Checked against -1 so the theme is looked up only once.
        if (themeIndex == -1)
        {
            themeIndex = ActivityUtils.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActivityUtils.setupActionBar(actionBar, false, styleHelper.shouldUseHomeAsUp(this, STYLE));
            ActivityUtils.applyActionBarTheme(this, actionBar, themeIndex);
        }
        ListView list = getListView();
        // A long press on a row now calls onCreateContextMenu.
        registerForContextMenu(list);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            // The background drawable goes through ImageLoader, and onDestroy clears it from the
            // view again.
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.audio106384_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            // ARGB value: alpha 0x7F (about 50%) over dark grey 0x333333.
            frosting.setBackgroundColor(0x7F333333);
        }
        boolean startShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Each key read here has a matching write in onSaveInstanceState; a missing key gives
            // false, null or the stated default.
            detailsDialogShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState.
            failedPath = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                startShowingTrackInfo = true;
            }
            detailTitle = savedInstanceState.getString("TrackInfoTitle");
            detailAlbum = savedInstanceState.getString("TrackInfoAlbum");
            detailArtist = savedInstanceState.getString("TrackInfoArtist");
            detailGenre = savedInstanceState.getString("TrackInfoYear");
            detailComment = savedInstanceState.getString("TrackInfoShoutcast");
            detailDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is applied at once, so the controls show it before any service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // A spinner request from before the recreation is restored, and onCreateOptionsMenu
            // shows it once the refresh item exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // True only without saved state, so refreshList never autoplays after a recreation.
        autoStart = savedInstanceState == null;

        // Three paths follow. If the manager is idle and the playlist is expandable, the saved
        // file is loaded asynchronously. If it is not expandable, the playlist is built here from
        // resources. If the manager is running, the activity waits for its broadcast and shows
        // progress while it expands.
        if (!Audio106384_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is computed from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio106384_track_types,
                    R.array.Audio106384_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist always gets the refresh menu action.
                needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is passed while track info is shown or pending.
                long maxAge = detailsDialogShown || startShowingTrackInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else
            {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander = expander.setFolder(PLAYLIST_URL);
                expander = expander.setTracks(this, R.array.Audio106384_track_files,
                        R.array.Audio106384_track_titles, R.array.Audio106384_track_descriptions,
                        R.array.Audio106384_track_types);
                expander = expander.setLoadMode(PlaylistLoadMode.AUTOMATIC);
                expander = expander.setPlayOrder(getPlaylistMode());
                expander = expander.setRepeatMode(getRepeatMode());
                expander = expander.setActivityClassName(getClass().getName());
                // build may return null; refreshList still runs and creates or updates the adapter
                // with that value.
                playlist = expander.build();
                refreshList(list);
                // The indicators show the stored modes, so they are correct even before any
                // service connects.
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());
            }
        }
        else
        {
            // After a recreation the two flags keep the values restored from the bundle instead of
            // being recomputed.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio106384_track_types,
                        R.array.Audio106384_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio106384_PlaylistManager.isExpanding(this))
            {
                showProgressIndicator();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityLifecycleHelper.onCreate(this, contentLayout);
        ActivityHelper.onCreate(this);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display orientation = windowManager.getDefaultDisplay();
        if (orientation != null)
        {
            // Read once here into rotation.
            rotation = orientation.getRotation();
        }
    }

    /**
     * Each item gets the raw list position as its id and the action as its group;
     * onContextItemSelected adds listOffset back. Track info is offered only for a non-null item,
     * and ringtone only on a telephony-capable device. An invalid index adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only the list view is registered for a context menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // The arguments are group id (the action), item id (the raw position) and order 0,
                // all read back in onContextItemSelected.
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable())
            {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids: 0 is About, 2 is track info and 3 is the "fetching" progress dialog. Each is
     * created once and refilled in onPrepareDialog. trackInfoView is kept for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case 0: { // about
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }
            case 2: { // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with a null parent, and then given to the AlertDialog as its content
                // view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio106384DialogClickListener(this))
                        .setOnCancelListener(new Audio106384DialogCancelListener(this))
                        .create();
                break;
            }
            case 3: { // fetching track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new Audio106384TrackInfoCancelListener(this));
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * The share provider gets its intent once, when the menu is created. refreshItem is kept only
     * when a refresh action is needed, and any deferred progress request is shown at that point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider share = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (share != null)
                {
                    // The share history is kept in "share_history.xml".
                    share.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once, here, so a later track change does not
                    // update the provider until the menu is recreated.
                    share.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The default menu is inflated after the share handling, so its items follow the
        // activity's own items.
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showProgressIndicator();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any track info task and clears both background drawables so the image is not held
     * past destruction.
     */
    @Override
    protected void onDestroy()
    {
        ActivityLifecycleHelper.onDestroy(this);
        // The helper and the superclass run first; the task and the view are released after that.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        this.audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A negative playlist index is ignored; otherwise clicking a row plays it.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // With position 2 and a listOffset of 0, index 2 is played.
        int index = position + listOffset;
        if (index >= 0)
        {
            playTrack(index);
        }
        super.onListItemClick(list, view, position, id);
    }

    /**
     * The shuffle items leave result false, so they also reach ActivityUtils.handleOptionsItem and
     * super. The repeat items apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        // Holds the new mode only within the repeat cases.
        RepeatMode repeatMode = RepeatMode.OFF;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                // The position is saved first so that refreshList restores it after expansion.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                // Unlike the action provider's intent, this one is built at the moment of the
                // click.
                Intent share = createShareIntent();
                startActivity(share);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // The row of the service's current track, when the service holds this playlist.
                    int current = isPlaying() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
                    if (current != -1)
                    {
                        // The playlist index is turned back into a list row. A current index 7
                        // with offset 0 selects row 7.
                        getListView().setSelection(current - listOffset);
                        result = true;
                        break;
                    }
                }
                // Reached when there is no playlist or the service's current item is not found in
                // it.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        // Items not handled above go to ActivityUtils first, and only then to the superclass.
        if (!result && ActivityUtils.handleOptionsItem(this, item))
        {
            result = true;
        }
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position and player state on every pause, and clears retainingConfig.
     */
    @Override
    protected void onPause()
    {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Writing on every pause means the saved position and state are fresh whenever refreshList
        // reads them.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 fills each field and hides its heading, divider and text when the value is empty.
     * Dialog 3 starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id){
            case 2: // track info
                // The dialog is filled only while the flag is set and the view exists; otherwise
                // it keeps its earlier content.
                if (detailsDialogShown && trackInfoView != null)
                {
                    TextView textView = null;
                    View heading = null;
                    // An empty or null title shows the track_has_no_title string instead of an
                    // empty row.
                    if (detailTitle != null && detailTitle.length() > 0)
                    {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            textView.setText(detailTitle);
                        }
                    }
                    else
                    {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (detailArtist != null && detailArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(detailArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (detailAlbum != null && detailAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(detailAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (detailGenre != null && detailGenre.length() > 0)
                    {
                        if (heading != null)
                        {
                            ((TextView) heading).setText(R.string.track_info_genre);
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(detailGenre);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (detailComment != null && detailComment.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(detailComment);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (detailDescription != null && detailDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(detailDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The runnable is posted to the scroll view so it runs after the new
                            // text has been laid out.
                            ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                Audio106384ScrollToPositionTask scroller = new Audio106384ScrollToPositionTask(this,
                                        scroll);
                                if (scroller != null)
                                {
                                    scroll.post(scroller);
                                }
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // fetching track info
                AudioItem track = pendingTrack;
                if (track != null)
                {
                    // For streams, the HTML is fetched unless this URI is the one recorded in
                    // failedPath; in that case an empty result is posted straight away.
                    if (track.getTrackType().isLiveStream())
                    {
                        if (hasNewHtml(track.getUri()))
                        {
                            // Kept until postTrackInfo clears it, so a recreation during the fetch
                            // restarts the lookup.
                            pendingTrack = track;
                            Audio106384TrackErrorHandler listener = new Audio106384TrackErrorHandler(this, track);
                            HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                            // Stored before execute so onDestroy can cancel the fetch.
                            trackInfoTask = fetchTask;
                            fetchTask.execute(track.getUri());
                        }
                        else
                        {
                            // AudioResult.empty() is the shared instance that updateTrackInfo
                            // treats as no stream data.
                            postTrackInfo(track, AudioResult.empty());
                        }
                    }
                    else
                    {
                        // Not a stream: read the track's tags instead
                        pendingTrack = track;
                        Audio106384TrackInfoApplier callback = new Audio106384TrackInfoApplier(this, track);
                        // For a bundled asset, the path is the playlist folder plus the URI when
                        // the folder is non-empty, otherwise just the URI.
                        if (track.isAsset())
                        {
                            // Bundled asset: read it through its file descriptor
                            MetadataLoader task = new MetadataLoader(callback);
                            trackInfoTask = task;
                            try
                            {
                                final String fName = track.getUri();
                                // With folder PLAYLIST_URL and URI "a.mp3", the asset path is
                                // "Audio106384/playlist_556650_532887_106384/a.mp3".
                                String folder = playlist != null ? playlist.getFolder() : PLAYLIST_URL;
                                String assetName;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetName = folder + "/" + fName;
                                }
                                else
                                {
                                    assetName = fName;
                                }
                                AssetManager am = getAssets();
                                // openFd throws IOException for a missing asset, which goes to the
                                // catch below.
                                AssetFileDescriptor afd = am.openFd(assetName);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup state is cleared
                                // before posting the update, so nothing is resumed after a
                                // recreation.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null)
                                {
                                    Audio106384TrackInfoFallbackTask runnable = new Audio106384TrackInfoFallbackTask(this,
                                            track);
                                    uiHandler.post(runnable);
                                }
                            }
                        }
                        else
                        {
                            // Other tracks are loaded by LocalLoadTask from their URI, and the
                            // task is kept for cancellation.
                            LocalLoadTask task = new LocalLoadTask(callback);
                            trackInfoTask = task;
                            task.execute(track.getUri());
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    // No pending track means nothing to look up, so an error toast is posted
                    // instead.
                    Audio106384UnableTrackInfoToast r = new Audio106384UnableTrackInfoToast(
                            this);
                    if (r != null)
                    {
                        uiHandler.post(r);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem setMode = menu.findItem(R.id.shuffle_mode);
        if (setMode != null)
        {
            SubMenu mode = setMode.getSubMenu();
            if (mode != null)
            {
                // Exactly one of the two shuffle items is checked, based on the stored order.
                setMode = mode.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (setMode != null)
                {
                    setMode.setChecked(true);
                }
            }
        }
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu mode = modeItem.getSubMenu();
            if (mode != null)
            {
                // The stored repeat mode picks which of the three items gets the check mark.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setMode = mode.findItem(R.id.repeat_mode_off);
                    break;

                case ONE_TRACK:
                    setMode = mode.findItem(R.id.repeat_mode_single);
                    break;

                case ALL_TRACKS:
                    setMode = mode.findItem(R.id.repeat_mode_all);
                    break;

                default:
                    setMode = mode.findItem(R.id.repeat_mode_off);
                    break;
                }

                if (setMode != null)
                {
                    setMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only for expandable playlists. EXPANDED re-runs expansion and SAVED reloads with a
     * one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // The helper's onRestart is called only for expandable playlists.
            ActivityLifecycleHelper.onRestart();
            // The manager's status decides the action: EXPANDED re-runs expansion, SAVED reloads
            // the file.
            PlaylistStatus status = Audio106384_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this between onStart and onResume, so the state is applied in onResume.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applied once and then cleared, so a later resume without new saved state keeps the
        // user's scroll.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Set when the instance is handed over for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Every key written here must match the one read in onCreate. The dialog scroll offset is
     * captured only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Also stored in the field, which onResume would apply if it runs again without a restore.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrack != null)
        {
            // Only written when a lookup is pending, so its absence after a recreation means
            // nothing to resume.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // May be null; onCreate then reads back null and hasNewHtml accepts every non-null URI.
        outState.putString("LastBad7Html", failedPath);
        outState.putBoolean("ShowingTrackInfo", detailsDialogShown);
        if (detailsDialogShown && trackInfoView != null)
        {

            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // Read from the dialog's scroll view now and stored in scrollPosition as well as
                // the bundle.
                scrollPosition = view.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollPosition);
            }
        }
        outState.putString("TrackInfoTitle", detailTitle);
        outState.putString("TrackInfoAlbum", detailAlbum);
        outState.putString("TrackInfoArtist", detailArtist);
        outState.putString("TrackInfoYear", detailGenre);
        outState.putString("TrackInfoShoutcast", detailComment);
        outState.putString("TrackInfoDescription", detailDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless already bound or binding. Each receiver
     * is registered only if its field is null, so repeated starts do not register twice; onStop
     * unregisters and nulls them. updateNowPlaying runs last.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActivityUtils.refreshActionBarTheme(getSupportActionBar(), themeIndex);
        // Re-read on every start, so a preference change made elsewhere applies when the user
        // returns.
        playerMode = PodcastPreferences.getPlaybackMode(this);
        // The cache service is bound first, so the cache task the audio connection starts finds it.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!serviceBound && !serviceBinding)
        {
            // Marked before bindService, so a second onStart before the connection arrives does
            // not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.dorvanor.cheb.mami.audio.action.START", null, this,
                    AudioService.class);
            // The same PLAYER_TYPE value 0 is used by the play button's intent.
            intent.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvanor.cheb.mami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio106384$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvanor.cheb.mami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio106384$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist receiver gets the manager's loaded, not-loaded, saved, expanded and
            // error results.
            IntentFilter filter = new IntentFilter(
                    "com.dorvanor.cheb.mami.Audio106384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvanor.cheb.mami.Audio106384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvanor.cheb.mami.Audio106384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvanor.cheb.mami.Audio106384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvanor.cheb.mami.Audio106384.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio106384$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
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
            cacheReceiver = new Audio106384$AudioCacheServiceReceiver();
            // This receiver gets the activity through its field rather than a constructor, and is
            // registered without the null check the others use.
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, filter);
        }
        // Runs after binding is requested, so an already connected service updates the seek bar
        // straight away.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio106384_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (loadTask != null)
        {
            // A running cache task is cancelled, since the cache service is unbound below.
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            // Unbinds even while a bind is still pending, because bindService was called with this
            // same connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(playlistConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        progressBar = null;
        // Clears the spinner and any deferred request, so a stop during expansion leaves no stale
        // indicator.
        hideProgressIndicator();
        ActivityLifecycleHelper.onStop(this);
    }

    /**
     * Overridden with an empty body, so the superclass method is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
