/*
 * Drives screen 106381 end to end under Robolectric. Each test opens it from the Dashboard and
 * lets settle() run started services, background tasks and main-looper work, then checks the list,
 * the player controls, track info, the context and options menus, rotation and cache
 * reconciliation. @Before creates the real AudioService and AudioCacheService and hands them out
 * on bind. When a test calls serve(), a loopback HTTP server on port 8000 serves the remote
 * station list and the status page.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen 106381 as a user meets it: opened from the Dashboard, with the real AudioService and
 * AudioCacheService bound, its started services run and its broadcasts delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio106381Test
{
    /**
     * The remote playlist the screen expands: one station, which becomes the fifth row, "Station
     * One".
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Station One\nhttp://localhost:8000/one\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All AsyncTasks share this one thread, so settle() can wait for their work by queuing an
     * empty task behind it.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Counts requests to the status page, so tests can see whether a fetch was skipped.
     */
    private final AtomicInteger statusFetches = new AtomicInteger();
    /** The track index of every play command sent to AudioService. */
    private final List<Integer> plays = new ArrayList<Integer>();
    /**
     * Created anew before each test, and kept across every opening of the screen within that test.
     */
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Tests change this body mid-run, and null makes the server drop the request. It is volatile
     * because the server's own thread reads it.
     */
    private volatile String statusPage = "<html><body>3,1,12,500,9,128,Song Title</body></html>";

    @Before
    public void bindRealServices()
    {
        // AsyncTask work runs on the single background thread instead of on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every media source reports a duration of 10,000 ms with no preparation delay, so tones
        // and streams alike prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioService returns the instance built above, so the screen and the test
        // drive one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void stop()
    {
        if (server != null)
        {
            // stop(0) frees the port at once for the next test.
            server.stop(0);
        }
        // Interrupts any background task still running, such as a lookup that was left unfinished.
        background.shutdownNow();
        // Removes the file descriptor transform that one test installs.
        DataSource.reset();
    }

    /** Serves the screen's station list and its stream's status page on loopback. */
    private void serve() throws Exception
    {
        // Retries for up to 150 sleeps of 200 ms, about 30 seconds, then rethrows the bind error.
        for (int tries = 0; server == null; tries++)
        {
            try
            {
                server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
            }
            catch (BindException busy)
            {
                // Another test run may hold the port for a moment.
                if (tries == 150)
                {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/audio106381/playlist.m3u", exchange -> reply(exchange, M3U));
        server.createContext("/7.html", exchange -> {
            statusFetches.incrementAndGet();
            if (statusPage == null)
            {
                // Dropped unanswered, as by a server that is not there.
                exchange.close();
                return;
            }
            reply(exchange, statusPage);
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException
    {
        // The content length must be the UTF-8 byte count, which can differ from the character
        // count.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Runs what the screen started (the playlist manager, the player's and the cache's commands,
     * the ringtone service) and delivers background results and broadcasts until all is quiet.
     */
    private void settle() throws Exception
    {
        // Each round, at most 50, waits for background work, runs the main looper, and then
        // handles one started service. The loop returns as soon as no start is pending.
        for (int round = 0; round < 50; round++)
        {
            // An empty task finishes only after everything queued before it on the single thread,
            // so this waits up to 20 seconds for pending AsyncTask work.
            background.submit(() -> { }).get(20, TimeUnit.SECONDS);
            // Idling delivers the onPostExecute results and broadcasts that the background work
            // queued.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
            {
                return;
            }
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (service == AudioService.class)
            {
                if ("com.dorvanor.cheb.mami.audio.action.PLAY".equals(started.getAction()))
                {
                    // Records the index before the service consumes the intent; -1 means the extra
                    // was missing.
                    plays.add(started.getIntExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", -1));
                }
                // The round number serves as the start id.
                audio.onStartCommand(started, 0, round);
            }
            else if (service == AudioCacheService.class && started.getAction() != null)
            {
                // The bind, recorded as a start too, carries no action.
                cache.onStartCommand(started, 0, round);
            }
            else if (IntentService.class.isAssignableFrom(service))
            {
                // Other IntentServices, such as the ringtone service, handle their intent
                // synchronously on a fresh instance.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create()
                        .handleIntent();
            }
        }
    }

    /** Chooses the screen on the Dashboard and opens what it asks for. */
    private ActivityController<Audio106381> open() throws Exception
    {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView titles = dashboard.getListView();
        for (int i = 0; i < titles.getCount(); i++)
        {
            if ("Playlist 106381".equals(titles.getItemAtPosition(i)))
            {
                // The click makes the Dashboard start the screen's activity, and the next line
                // picks up that intent.
                titles.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The screen is built from the Dashboard's intent, so it receives that intent's extras.
        ActivityController<Audio106381> screen = Robolectric.buildActivity(Audio106381.class, intent).setup();
        settle();
        return screen;
    }

    private static List<String> rows(Audio106381 screen)
    {
        List<String> titles = new ArrayList<String>();
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++)
        {
            titles.add(((AudioItem) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** Long-presses a row and chooses the context menu entry with that title. */
    private void longPress(Audio106381 screen, int position, int entry) throws Exception
    {
        ListView list = screen.getListView();
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible children, so the row's position is offset by the first
        // visible position after scrolling.
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int chosen = 0;
        while (!screen.getString(entry).equals(entries.getItemAtPosition(chosen).toString()))
        {
            chosen++;
        }
        entries.performItemClick(entries.getChildAt(chosen), chosen, chosen);
        settle();
    }

    /** The options menu as ActionBarSherlock builds it for showing. */
    private static Menu options(Audio106381 screen)
    {
        // A fresh MenuBuilder on each call, so checked states and action views reflect the screen
        // at that moment.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void click(Audio106381 screen, int id)
    {
        assertTrue(screen.findViewById(id).performClick());
    }

    private static String text(Audio106381 screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int drawn(Audio106381 screen, int id)
    {
        // Gives the drawable's resource id, so tests can compare it with R.drawable constants.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsTracksExpandedFirstAndLoadedFromTheSavedFileNextTime() throws Exception
    {
        // The server must be up so that the remote M3U expands into "Station One".
        serve();
        ActivityController<Audio106381> first = open();
        Audio106381 screen = first.get();
        List<String> tracks = Arrays.asList("Tone A", "Tone C sharp", "Tone E", "Local stream", "Station One");
        assertEquals(tracks, rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio106381_PlaylistManager.getStatus(screen));
        // Track 0 plays by itself: the controls offer pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(screen.findViewById(R.id.seekbar));
        assertEquals(R.drawable.audio106381_background_image, drawn(screen, R.id.background_image));
        assertNotNull(options(screen).findItem(R.id.refresh));
        first.pause().stop().destroy();
        // Settling after teardown lets the screen's last commands reach the services before the
        // second opening.
        settle();

        // Without the server a new expansion would lose the station: the saved file has it.
        server.stop(0);
        // Clearing the field keeps stop() from stopping the server a second time.
        server = null;
        screen = open().get();
        assertEquals(tracks, rows(screen));
    }

    @Test
    public void openingPlaysTrackZeroUnlessTheServiceHoldsThePlaylist() throws Exception
    {
        ActivityController<Audio106381> first = open();
        // Opening sent exactly one PLAY, for index 0.
        assertEquals(Arrays.asList(0), plays);
        assertTrue(audio.isPlaying());
        first.get().onOptionsItemSelected(options(first.get()).findItem(R.id.stop));
        settle();
        first.pause().stop().destroy();
        settle();

        // The idle service holds this playlist: reopening does not start it again.
        plays.clear();
        open();
        // No PLAY is sent on reopening, and the service stays stopped.
        assertEquals(Arrays.asList(), plays);
        assertEquals(PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() throws Exception
    {
        Audio106381 screen = open().get();
        ListView list = screen.getListView();
        // A tap on the first row plays "Tone A" and marks only that row as current.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        assertTrue(audio.isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.row_current).getVisibility());
        // 2.1 seconds of looper time lets the one-second updater run twice, so the progress is
        // about 2000 and the text reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getProgress(), 100);
        assertEquals("0:02", text(screen, R.id.time_current));

        // Calling the listener directly with fromUser true acts like a drag to 7 seconds, which
        // the service follows.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7000, audio.getCurrentPosition(), 100);
        assertEquals("0:07", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        settle();
        assertTrue(audio.isPaused());
        View time = screen.findViewById(R.id.time_current);
        List<Integer> blinks = new ArrayList<Integer>();
        // Sampling every 500 ms while paused expects the time view to alternate, starting hidden.
        for (int i = 0; i < 3; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinks.add(time.getVisibility());
        }
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), blinks);

        click(screen, R.id.play);
        settle();
        assertTrue(audio.isPlaying());
        // Once play resumes, the blinking stops with the time view shown.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.next);
        settle();
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_current).getVisibility());
        click(screen, R.id.prev);
        settle();
        // prev goes back to the first track, checked through the service's now-playing text.
        assertEquals("Tone A", audio.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatShowTellAndStay() throws Exception
    {
        ActivityController<Audio106381> first = open();
        Audio106381 screen = first.get();
        click(screen, R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawn(screen, R.id.indicator_shuffle));
        click(screen, R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawn(screen, R.id.indicator_repeat));
        // Destroying and reopening shows that both modes carry over to a new screen instance.
        first.pause().stop().destroy();

        screen = open().get();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawn(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawn(screen, R.id.indicator_repeat));
        Menu menu = options(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Choosing the opposite options updates the indicators at once, without reopening.
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawn(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawn(screen, R.id.indicator_repeat));
        menu = options(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** The track info dialog's text in the field with that id, or null when the field is hidden. */
    private static String info(int id)
    {
        TextView field = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so a test can assert that a tag was absent.
        return field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStreamStatusAndSkipsABadStatusPage() throws Exception
    {
        // Robolectric keys metadata by data source, so mapping the asset's descriptor to its
        // offset lets the test build the same key the screen's retriever will see for tone1.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        AssetFileDescriptor tone = app.getAssets().openFd("Audio106381/playlist_556650_532887_106381/tone1.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        tone.close();
        serve();
        ActivityController<Audio106381> first = open();
        longPress(first.get(), 0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", info(R.id.title_text));
        assertEquals("Tone Maker", info(R.id.artist_text));
        // No album tag was added, so the album field is hidden.
        assertNull(info(R.id.album_text));
        assertEquals("2026", info(R.id.year_text));
        assertEquals("440 Hz, half a second", info(R.id.description_text));
        first.pause().stop().destroy();

        // Robolectric prepares a managed dialog only when it creates it: a new screen shows the
        // stream's info.
        Audio106381 screen = open().get();
        // The title joins the stream name and the status page's song title with two line
        // separators.
        String line = System.getProperty("line.separator");
        longPress(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals("Local stream" + line + line + "Song Title", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals(1, statusFetches.get());

        // A page that is no status line is remembered: the stream's next info skips the fetch.
        statusPage = "<html><body>Not here</body></html>";
        longPress(screen, 3, R.string.audio_context_menu_track_info);
        // The bad page was fetched once, and the next lookup makes no new request while the dialog
        // still shows.
        assertEquals(2, statusFetches.get());
        longPress(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals(2, statusFetches.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aStreamWithNoServerShowsItsOwnDetailsAndIsNotFetchedAgain() throws Exception
    {
        // No serve() here, so the stream's status fetch finds nothing at the port.
        Audio106381 screen = open().get();
        longPress(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals("Local stream", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("Live stream on this machine", info(R.id.description_text));
        // hasNewHtml stays false for the stream's URI after the failed fetch.
        assertFalse(screen.hasNewHtml(screen.playlist.getItem(3).getUri()));
    }

    @Test
    public void anAssetBecomesTheRingtoneAStreamIsRefusedAndATrackIsShared() throws Exception
    {
        // Set before opening, so the screen sees mounted storage and a GSM phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        Audio106381 screen = open().get();
        longPress(screen, 1, R.string.audio_context_menu_ringtone);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        longPress(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Setting the alarm sound leaves the ringtone unchanged.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        longPress(screen, 3, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // The refused live stream sets no notification sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        longPress(screen, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a row sends its title in the text.
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOptionsShareRefreshStopShowAboutAndGoUp() throws Exception
    {
        // Registers one activity, labelled Mail, that resolves ACTION_SEND for text/plain, so the
        // share sub-menu lists exactly that entry.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Send";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        serve();
        Audio106381 screen = open().get();
        // Playing row 2 makes "Tone E" the text of the share intent.
        screen.getListView().performItemClick(screen.getListView().getChildAt(2), 2, 2);
        settle();

        Menu menu = options(screen);
        // Opening the share item prepares its sub-menu from the chooser history.
        menu.performIdentifierAction(R.id.share, 0);
        SubMenu targets = menu.findItem(R.id.share).getSubMenu();
        assertEquals("Mail", targets.getItem(0).getTitle().toString());
        // The click goes through the provider's onMenuItemClick, which starts an intent aimed at
        // the Mail activity.
        assertTrue(targets.performIdentifierAction(targets.getItem(0).getItemId(), 0));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail.Send", sent.getComponent().getClassName());
        assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs, the item shows an action view. The view is gone after settle,
        // and the list still has five rows.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, screen.getListView().getCount());

        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.stop)));
        settle();
        assertEquals(PlaybackState.Stopped, audio.getState());
        // The stopped service still holds this playlist and its track: that row is selected.
        screen.getListView().setSelection(0);
        // Reset so that a leftover toast cannot satisfy the null check below.
        ShadowToast.reset();
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.getListView().getSelectedItemPosition());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A track of another screen played meanwhile: this screen has no current track.
        ActivityController<Audio106385> other = Robolectric.buildActivity(Audio106385.class).setup();
        other.get().getListView().performItemClick(null, 1, 1);
        settle();
        other.pause().stop().destroy();
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(menu.findItem(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Home goes up to the Dashboard.
        assertEquals(Dashboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningTheDeviceKeepsTheTrackInfoAndTheListPosition() throws Exception
    {
        // A short screen makes the list scroll, and +land then turns it while keeping these
        // qualifiers.
        RuntimeEnvironment.setQualifiers("w320dp-h300dp");
        ActivityController<Audio106381> controller = open();
        Audio106381 screen = controller.get();
        longPress(screen, 0, R.string.audio_context_menu_track_info);
        screen.getListView().setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        int first = screen.getListView().getFirstVisiblePosition();
        // Row 3 must actually scroll the list, or the position check after recreating would prove
        // nothing.
        assertTrue(first > 0);

        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.recreate().get();
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone A", info(R.id.title_text));
        assertEquals("440 Hz, half a second", info(R.id.description_text));
        // The first visible row survives the recreation.
        assertEquals(first, screen.getListView().getFirstVisiblePosition());
    }

    @Test
    public void turningTheDeviceWhileTrackInfoIsFetchedFetchesItAgain() throws Exception
    {
        ActivityController<Audio106381> controller = open();
        // The first lookup never ends: its progress dialog still shows when the device turns.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        longPress(controller.get(), 0, R.string.audio_context_menu_track_info);
        // Restored so that the lookup made after recreating runs on the background thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Audio106381 screen = controller.recreate().get();
        // Android shows the saved dialog again before the playlist has loaded; Robolectric keeps
        // managed dialogs out of the saved state, so the test shows it.
        screen.showDialog(3);
        settle();
        // The recreated screen fetched the info again, and the dialog shows the tone's title.
        assertEquals("Tone A", info(R.id.title_text));
    }

    @Test
    public void theScreenBindsTheCacheAndItsTaskBringsTheStatesInLine() throws Exception
    {
        ActivityController<Audio106381> controller = open();
        Audio106381 screen = controller.get();
        String uri = ((AudioItem) screen.getListView().getItemAtPosition(1)).getUri();
        // Row 1 is not the track that started on opening, so this PLAYING state is stray.
        cache.setState(uri, CacheState.PLAYING);
        controller.pause().stop();
        settle();
        // Coming back to the foreground lets the screen's reconciling task run, and it stops the
        // stray state because row 1 is not the service's current item.
        controller.restart().start().resume();
        settle();
        assertEquals(CacheState.STOPPED, cache.getState(uri));
    }
}
