/*
 * Runs one MediaPlayer at a time for the screens. Transport intents reach onStartCommand and are
 * dispatched to play, pause, stop, previous and next, while bound screens call the package-private
 * methods through the binder. open() builds a fresh player and prepares it asynchronously;
 * onPrepared starts it, onCompletion advances through the playlist, and onError goes to fail().
 * Every state change passes through setState, which updates the field, mirrors it onto the
 * playlist and broadcasts it. release() always runs before a new player is built, so only one
 * exists.
 */
package com.dorvanor.cheb.mami;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of the playlist a screen hands over, bound by the screens and started
 * by their transport intents. It keeps the very Playlist object it is given (screens compare it
 * by identity) and keeps that playlist's current index and playback state in step with its own.
 * The state runs Stopped -> Preparing -> Playing <-> Paused -> Stopped; every change, the track,
 * its text, a finished seek and an error are broadcast. Positions and durations are milliseconds.
 * The getters the background tasks call read volatile fields only.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Screens read these actions through the get...Action methods so their intents match what
     * onStartCommand tests.
     */
    private static final String ACTION_PLAY = "com.dorvanor.cheb.mami.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dorvanor.cheb.mami.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dorvanor.cheb.mami.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dorvanor.cheb.mami.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dorvanor.cheb.mami.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.dorvanor.cheb.mami.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dorvanor.cheb.mami.extra.PLAYER_TYPE";

    /**
     * Returned to every client from onBind; its getService gives this instance.
     */
    private final IBinder binder = new ServiceBinder(this);
    /**
     * These fields are volatile so the cache tasks' worker threads see the main thread's updates
     * without locking.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private MediaPlayer player;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The last player type seen in a start intent; every STATE_CHANGED broadcast echoes it.
     */
    private int playerType;
    /**
     * Set on connect from the screen's flag, cleared by an explicit play, pause, stop or rewind.
     */
    private boolean autoPlayOnStart = true;

    @Override
    public IBinder onBind(Intent intent) {
        // The play intent may also be the bind intent; binding never acts on its action.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check; with START_NOT_STICKY the system does not
        // restart the service with a null intent.
        String action = intent.getAction();
        // A start intent without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing; play then falls back to the current track or the
            // first.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // Not sticky: if the process is killed, the service stays down until the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player so no audio outlives the service.
        release();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's playlist object as it is; what is playing goes on playing.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Re-reads the repeat mode from the playlist just set and gives it the service's state.
     */
    void refresh() {
        // Reads the volatile field once, so a concurrent setPlaylist cannot swap the list between
        // the null check and its use.
        Playlist list = playlist;
        if (list != null) {
            repeatMode = list.getRepeatMode();
            list.setPlaybackState(state);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        autoPlayOnStart = autoPlay;
    }

    void setAutoPlayOnStart(boolean autoPlayOnStart) {
        this.autoPlayOnStart = autoPlayOnStart;
    }

    /**
     * Nothing asks for an autoplay on every opening of a screen.
     */
    boolean isAutoPlayRequested() {
        return false;
    }

    /**
     * Autoplay when idle: nothing is playing, preparing or paused.
     */
    boolean isAutoPlayWhenIdle() {
        // Example: with the flag true and the state Paused this gives false, so a paused track is
        // not restarted.
        return autoPlayOnStart && state == PlaybackState.Stopped;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True when the current source comes over the network.
     */
    boolean isStreaming() {
        return streaming;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * -1 when unknown.
     */
    int getDuration() {
        // Before preparation the player has no valid duration, so -1 is returned without asking
        // it.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * 0 when stopped, -1 while preparing.
     */
    int getCurrentPosition() {
        if (prepared) {
            return player.getCurrentPosition();
        }
        // Example: between open() and onPrepared the state is Preparing and prepared is false,
        // giving -1; after stop it gives 0.
        return state == PlaybackState.Stopped ? 0 : -1;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current item's title, or the no_track text when nothing is loaded.
     */
    String getNowPlayingText() {
        AudioItem item = currentItem;
        return item != null ? item.getTitle() : getString(R.string.no_track);
    }

    void seekTo(int millis) {
        // A seek before preparation is dropped, not queued.
        if (prepared) {
            player.seekTo(millis);
        }
    }

    void setRepeatMode(RepeatMode mode) {
        // The mode is stored in the service and in the playlist, so the playlist's next move
        // applies it.
        repeatMode = mode;
        Playlist list = playlist;
        if (list != null) {
            list.setRepeatMode(mode);
        }
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    PlayOrder getPlayOrder() {
        Playlist list = playlist;
        return list != null ? list.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    /**
     * A missing or invalid index means the playlist's current track, or the first. A play for
     * the paused track resumes it; anything else starts the track from the beginning.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        // Example: index -1 with a valid current index of 3 plays track 3; if 3 is not valid
        // either, track 0 plays.
        if (!list.isValidIndex(index)) {
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        AudioItem item = list.getItem(index);
        // A null item, as from an empty list, leaves the state untouched.
        if (item == null) {
            return;
        }
        // The playlist index is set before opening, so onCompletion, previous and next all move on
        // from this track.
        list.setCurrentIndex(index);
        // Resuming needs both the Paused state and the same item; asking for another track while
        // paused reopens from the start.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            // player is non-null here, because Paused is only set by pause(), which runs only
            // while Playing.
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        open(item, list.getFolder());
    }

    private void pause() {
        // Pause is ignored unless playing, so pausing while Preparing does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            release();
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Moves within the playlist by its play order and plays the track moved to; at an end that
     * does not wrap nothing happens.
     */
    private void previous() {
        Playlist list = playlist;
        if (list != null) {
            int before = list.getCurrentIndex();
            list.moveToPrevious();
            // Comparing indices detects an end that does not wrap: if moveToPrevious left the
            // index unchanged, nothing plays. A move that lands on the same index, as in a
            // one-item list, is treated the same way.
            if (list.getCurrentIndex() != before) {
                play(list.getCurrentIndex());
            }
        }
    }

    private void next() {
        Playlist list = playlist;
        if (list != null) {
            int before = list.getCurrentIndex();
            // MANUAL lets the playlist tell a skip from a finished track, which onCompletion
            // reports as COMPLETED.
            list.moveToNext(NextReason.MANUAL);
            if (list.getCurrentIndex() != before) {
                play(list.getCurrentIndex());
            }
        }
    }

    /**
     * An asset is opened from the playlist folder plus its uri; anything else (a local file, a
     * URL or a live stream) is handed to the player by its uri.
     */
    private void open(AudioItem item, String folder) {
        // The old player is freed first, so at most one MediaPlayer exists.
        release();
        // Compared before currentItem is replaced, so reopening the same track, as a repeat of one
        // track does, sends no TRACK_CHANGED.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        String uri = item.getUri();
        streaming = !item.isAsset() && !uri.startsWith("/") && !uri.startsWith("file:");
        // Preparing is broadcast before TRACK_CHANGED and the text, so receivers already see the
        // new state when the track change arrives.
        setState(PlaybackState.Preparing);
        if (changed) {
            broadcast(new Intent("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED"));
        }
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty folder
                // opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + "/" + uri : uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            fail(item);
        } catch (RuntimeException e) {
            // IllegalArgumentException, IllegalStateException and SecurityException from the
            // player for a source it cannot take.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before start, so getDuration and getCurrentPosition query the player
        // from this point on.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track moves on by the repeat mode: ONE_TRACK plays it again, ALL_TRACKS wraps
     * to the first after the last, OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (list != null) {
            // COMPLETED lets the playlist apply the repeat mode; a null current item afterwards
            // means playback ends here.
            list.moveToNext(NextReason.COMPLETED);
            AudioItem item = list.getCurrentItem();
            if (item != null) {
                open(item, list.getFolder());
                return;
            }
        }
        release();
        // currentItem is cleared before the broadcasts, so getNowPlayingText sends the no_track
        // text.
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcast(new Intent("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (prepared) {
            Intent intent = new Intent("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dorvanor.cheb.mami.extra.SEEK_POSITION", mp.getCurrentPosition());
            broadcast(intent);
        }
    }

    /**
     * Stops, then tells the screens why; the Stopped broadcast goes first so the receivers do not
     * blank the message.
     */
    private void fail(AudioItem item) {
        release();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent("com.dorvanor.cheb.mami.broadcast.ERROR");
        intent.putExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item.getTitle()));
        broadcast(intent);
    }

    private void release() {
        // prepared is cleared before the player is freed, so getDuration and getCurrentPosition
        // stop reaching the player first.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state changes first, so the receivers read the new one from getState().
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // Mirrors the state onto the playlist, so a screen holding the same Playlist object
            // sees it without a broadcast.
            list.setPlaybackState(newState);
        }
        Intent intent = new Intent("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED");
        intent.putExtra("com.dorvanor.cheb.mami.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.dorvanor.cheb.mami.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's package; receivers must list CATEGORY_DEFAULT
        // in their filters to match.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
