/*
 * Exercises the playback service end to end under Robolectric. Setup binds a freshly created
 * service, registers a receiver that records every broadcast in order, and installs a playlist
 * built from the screen's resource arrays. Each test sends transport intents through send(), which
 * hands the recorded start intent to onStartCommand itself. It then advances the main looper so
 * the shadow decoder prepares, plays and completes tracks. Assertions read the recorded broadcasts
 * through take() and states(), and the service and playlist getters; states() empties the record,
 * so each check sees only what happened since the previous call.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as screen 106381 does: binds it, hands it the screen's playlist, sends the
 * transport intents and reads the broadcasts its receiver is registered for. ShadowMediaPlayer
 * stands for the decoder: every source lasts ten seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Duration in milliseconds that the shadow decoder reports for every source; idling this long
     * after a track starts carries it past its end.
     */
    private static final int LENGTH = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver caught, in delivery order; take() only reads it, states()
     * empties it.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOverThePlaylist()
    {
        // The second argument is a 100 ms preparation delay, so a track plays from 100 ms after it
        // is opened; every position check below counts on it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 100));
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // Makes the bindService call below resolve to the binder of this created instance, which
        // assertSame checks afterwards.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                created.onBind(null));
        IntentFilter filter = new IntentFilter("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED");
        filter.addAction("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED");
        filter.addAction("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED");
        filter.addAction("com.dorvanor.cheb.mami.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        Intent bind = new Intent("com.dorvanor.cheb.mami.audio.action.START", null, app, AudioService.class);
        bind.putExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
        app.bindService(bind, new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                service = (AudioService) ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the main looper so the queued onServiceConnected call fills the service field
        // before anything uses it.
        idle(0);
        assertSame(created, service);
        // Leaves the started-service queue empty so send() pops exactly the intent it has just
        // started.
        shadowOf(app).clearStartedServices();
        playlist = new PlaylistExpander(app).setFolder("Audio106381/playlist_556650_532887_106381")
                .setTracks(app, R.array.Audio106381_track_files, R.array.Audio106381_track_titles,
                        R.array.Audio106381_track_descriptions, R.array.Audio106381_track_types)
                .setActivityClassName("com.dorvanor.cheb.mami.Audio106381").build();
        service.setPlaylist(playlist);
        service.refresh();
        // The last test shows setAutoPlay(false) clears isAutoPlayWhenIdle.
        service.setAutoPlay(false);
    }

    private void idle(long millis)
    {
        // Moves the looper clock forward and runs the decoder events scheduled up to then; zero
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends an intent as the screens do and lets the service and the decoder run.
     */
    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, app, service.getClass());
        // -2 means no TRACK_INDEX extra at all, as pause, stop, next and previous are sent; -1 is
        // still put as an extra and is a play with no usable index.
        if (trackIndex != -2)
        {
            intent.putExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        // Under Robolectric, startService above only records the intent, so it is popped and
        // delivered by hand; the 200 ms idle then gets a play past the 100 ms preparation.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle(200);
    }

    private List<String> take(String action, String extra)
    {
        List<String> values = new ArrayList<String>();
        for (Intent intent : received)
        {
            if (intent.getAction().equals("com.dorvanor.cheb.mami.broadcast." + action))
            {
                // With no extra name a matching broadcast counts as an empty string, which is how
                // TRACK_CHANGED is checked.
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get("com.dorvanor.cheb.mami.extra." + extra)));
            }
        }
        return values;
    }

    private List<String> states()
    {
        List<String> states = take("STATE_CHANGED", "STATE");
        received.clear();
        return states;
    }

    @Test
    public void playsTheChosenTrack()
    {
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList(""), take("TRACK_CHANGED", null));
        assertEquals(Arrays.asList(playlist.getItem(1).getTitle()), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
        assertEquals(LENGTH, service.getDuration());
        idle(1500);
        // Preparation ended 100 ms into send()'s 200 ms idle, so 100 ms had played; adding 1500
        // gives 1600.
        assertEquals(1600, service.getCurrentPosition());
    }

    @Test
    public void pausesResumesStopsAndMoves()
    {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        idle(1900);
        send(service.getPauseAction(), -2);
        idle(3000);
        // Playing from 100 ms, the track reached 100 in send() and 2000 after the 1900 idle; the
        // 3000 ms idle while paused adds nothing.
        assertEquals(2000, service.getCurrentPosition());
        // The play button sends the playlist's current index: the paused track resumes.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Paused", "Playing"), states());
        // Resuming needs no new preparation, so send()'s 200 ms idle plays straight on from 2000
        // to 2200.
        assertEquals(2200, service.getCurrentPosition());
        service.seekTo(5000);
        idle(0);
        assertEquals(Arrays.asList("5000"), take("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(5000, service.getCurrentPosition());
        // Next moves index 0 to 1 and previous moves it back to 0; each prepares its track anew,
        // hence the two Preparing/Playing pairs below.
        send(service.getNextAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
        send(service.getStopAction(), -2);
        assertEquals(Arrays.asList("Stopped"), states());
        // Stop rewinds to 0 and leaves the service neither playing nor prepared.
        assertEquals(0, service.getCurrentPosition());
        assertFalse(service.isPlaying() || service.isPrepared());
        // A play without a usable index starts the playlist's current track from the start.
        send(service.getPlayAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());
    }

    private void repeat(RepeatMode mode)
    {
        service.setRepeatMode(mode);
        playlist.setRepeatMode(mode);
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndShuffle()
    {
        int last = playlist.size() - 1;
        repeat(RepeatMode.OFF);
        send(service.getPlayAction(), last);
        // Drops this start's Preparing and Playing so only what the end of the track causes is
        // left.
        received.clear();
        // 10000 ms on top of send()'s 200 passes the track's end at 10100 ms.
        idle(LENGTH);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        repeat(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // With ONE_TRACK the end restarts the same index, so a second Preparing/Playing pair
        // follows the first.
        idle(LENGTH);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
        repeat(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), last);
        // With ALL_TRACKS the end wraps from the last index to 0 and keeps playing.
        idle(LENGTH);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The order is read after shuffle(), so the checks follow whatever permutation it drew:
        // next and the end of a track each step one place along it.
        playlist.setPlayOrder(PlayOrder.SHUFFLE);
        playlist.shuffle();
        int[] order = playlist.getOrder();
        send(service.getPlayAction(), order[0]);
        send(service.getNextAction(), -2);
        assertEquals(order[1], playlist.getCurrentIndex());
        idle(LENGTH);
        assertEquals(order[2], playlist.getCurrentIndex());
        assertSame(playlist.getItem(order[2]), service.getCurrentItem());
    }

    @Test
    public void aSourceThatCannotBeOpenedIsAnError()
    {
        // The loop does not stop at the first match, so the last stream track is used.
        int stream = -1;
        for (int i = 0; i < playlist.size(); i++)
        {
            if (playlist.getItem(i).getTrackType() == TrackType.STREAM)
            {
                stream = i;
            }
        }
        // The shadow throws this IOException when that source is set, which is how a source that
        // cannot be opened is produced.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(stream).getUri()),
                new IOException("Connection refused"));
        send(service.getPlayAction(), stream);
        List<String> order = new ArrayList<String>();
        for (Intent intent : received)
        {
            // 33 is the length of the broadcast prefix, so this leaves the bare action name.
            order.add(intent.getAction().substring(33));
        }
        // Preparing is announced before the track change and the new text, and Stopped arrives
        // before ERROR.
        assertEquals(Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED", "ERROR"),
                order);
        assertEquals(Arrays.asList(app.getString(R.string.unable_to_play_track, playlist.getItem(stream).getTitle())),
                take("ERROR", "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());

        // The decoder failing during playback ends the same way.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            // No preparation delay here, and an error is raised 500 ms into playback, inside
            // send()'s 200 ms plus the 1000 ms idle below.
            MediaInfo info = new MediaInfo(LENGTH, 0);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        send(service.getPlayAction(), 0);
        idle(1000);
        // states() above emptied the record, so only this second play's states are read.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), take("STATE_CHANGED", "STATE"));
        assertEquals(1, take("ERROR", "ERROR_MESSAGE").size());
        assertEquals(PlaybackState.Stopped, playlist.getPlaybackState());
    }

    @Test
    public void autoplaysOnlyWhenIdleAndNotClearedByTheUser()
    {
        // Asking for autoplay on start sets the wait-for-idle flag but no pending request; a play
        // clears the flag, a stop sets it again, and setAutoPlay(false) clears it.
        service.setAutoPlayOnStart(true);
        assertTrue(service.isAutoPlayWhenIdle());
        assertFalse(service.isAutoPlayRequested());
        send(service.getPlayAction(), 0);
        assertFalse(service.isAutoPlayWhenIdle());
        send(service.getStopAction(), -2);
        assertTrue(service.isAutoPlayWhenIdle());
        service.setAutoPlay(false);
        assertFalse(service.isAutoPlayWhenIdle());
    }
}
