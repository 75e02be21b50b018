package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.internal.view.menu.SubMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 106387, 106395 and 106396 as a user meets them: opened from the Dashboard with the real
 * AudioService and AudioCacheService bound; what they start is run (the player's commands, the
 * playlist manager) and the rest is kept for inspection. Every media source plays for ten
 * seconds; background tasks run on the calling thread. 106395's station list and its stream's
 * status page are served on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio106387And106395And106396Test
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { "106387" }, { "106395" }, { "106396" } });
    }

    private final String number;
    private final boolean expandable;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger listFetches = new AtomicInteger();
    private final List<Intent> others = new ArrayList<Intent>();
    private AudioService service;
    private AudioCacheService cache;
    private HttpServer server;
    private ActivityController<? extends SherlockListActivity> controller;
    private SherlockListActivity screen;

    public Audio106387And106395And106396Test(String number)
    {
        this.number = number;
        this.expandable = number.equals("106395");
    }

    @Before
    public void bindTheRealServices() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // An asset source is known by its offset in the package, whoever opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        if (expandable)
            serve();
    }

    @After
    public void stopServing()
    {
        DataSource.reset();
        if (server != null)
            server.stop(0);
    }

    @Test
    public void listsItsTracksAndPlaysThemFromTheListAndTheControls()
    {
        open();
        ListView list = screen.getListView();
        // 106395 adds its stream and the station of its list to the three tones.
        assertEquals(expandable ? 5 : 3, list.getCount());
        assertEquals("Tone A", item(0).getTitle());
        // First opening with an idle service: a fixed playlist plays track 0 by itself.
        if (!expandable)
            assertPlaying("Tone A");

        list.performItemClick(null, 1, 1);
        settle();
        assertPlaying("Tone C sharp");
        assertEquals("Tone C sharp", text(R.id.track_title));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertBlinks();
        click(R.id.play);
        assertPlaying("Tone C sharp");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertPlaying("Tone E");
        click(R.id.prev);
        assertPlaying("Tone C sharp");

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        idle(50);
        assertTrue(service.getCurrentPosition() >= 5000);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void reopeningKeepsThePlaybackAndBlinksWhilePaused()
    {
        open();
        screen.getListView().performItemClick(null, 2, 2);
        settle();
        click(R.id.pause);
        close();

        open();
        // Nothing restarted: the service is still paused on the chosen track of this playlist.
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals("Tone E", service.getCurrentItem().getTitle());
        assertTrue(((PlaylistAdapter) screen.getListAdapter()).getCount() > 0);
        assertBlinks();
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossReopening()
    {
        open();
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);
        close();

        open();
        MenuBuilder menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertFalse(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTrackInfoSetsSoundsAndShares() throws Exception
    {
        open();
        AssetFileDescriptor asset = app.getAssets().openFd(folder() + "/" + item(0).getUri());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        asset.close();
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Tuner", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(item(0).getDescription(), text(info, R.id.description_text));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(info.isShowing());
        assertFalse((Boolean) field("showingTrackInfo"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        int[] choices = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        for (int i = 0; i < 3; i++)
        {
            others.clear();
            longPress(1, choices[i]);
            Intent set = others.get(0);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals("Tone C sharp", ((AudioItem) set.getParcelableExtra(
                    "com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM")).getTitle());
            assertEquals(folder(), set.getStringExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[i], set.getIntExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", -1));
        }
        if (expandable)
        {
            others.clear();
            longPress(3, R.string.audio_context_menu_alarm_sound);
            assertTrue(others.isEmpty());
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }

        longPress(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone E"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamInfoShowsTheStatusPageOrOnlyTheStreamWithoutAServer()
    {
        assumeTrue(expandable);
        open();
        AlertDialog info = trackInfo(3);
        assertEquals("Local stream\n\nSong Title", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        close();

        // Without a server the dialog shows the stream's own details; the list comes from the file.
        server.stop(0);
        server = null;
        open();
        info = trackInfo(3);
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(item(3).getDescription(), text(info, R.id.description_text));
    }

    @Test
    public void firstOpeningExpandsAndSavesLaterOnesLoadAndRefreshExpandsAgain()
    {
        assumeTrue(expandable);
        open();
        assertEquals(1, listFetches.get());
        assertEquals("Station One", item(4).getTitle());
        assertTrue(app.getFileStreamPath("Audio106395_playlist.json").exists());
        close();

        open();
        assertEquals(1, listFetches.get());
        assertEquals(5, screen.getListView().getCount());
        assertEquals("Station One", item(4).getTitle());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle();
        assertEquals(2, listFetches.get());
        assertEquals(5, screen.getListView().getCount());
    }

    @Test
    public void optionsShareStopGoToCurrentAboutAndUp()
    {
        open();
        screen.getListView().performItemClick(null, 0, 0);
        settle();
        Intent target = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Send";
        messenger.activityInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(target, messenger);
        MenuBuilder menu = optionsMenu();
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
        MenuItemImpl shareItem = (MenuItemImpl) menu.findItem(R.id.share);
        ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
        SubMenuBuilder choices = new SubMenuBuilder(screen, menu, shareItem);
        provider.onPrepareSubMenu(choices);
        provider.onMenuItemClick(choices.getItem(0));
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.messenger.Send", shared.getComponent().getClassName());
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), shared.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(screen.getString(R.string.about_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void turningTheDeviceKeepsTheTrackInfoAndRunsTheCacheTask()
    {
        open();
        screen.getListView().performItemClick(null, 2, 2);
        settle();
        AlertDialog info = trackInfo(2);
        assertEquals("Tone E", text(info, R.id.title_text));
        controller.recreate();
        screen = controller.get();
        settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Tone E", text(restored, R.id.title_text));
        assertEquals(item(2).getDescription(), text(restored, R.id.description_text));
        assertSame(cache, field(number.equals("106396") ? "cacheService" : "audioCacheService"));
        // The cache task of the new screen marks the playing track in the cache.
        assertEquals(CacheState.PLAYING, cache.getState(item(2).getUri()));
    }

    /**
     * Serves the station list and the stream's status page, waiting while another run holds the
     * port.
     */
    private void serve() throws Exception
    {
        for (int tries = 0; server == null; tries++)
        {
            try
            {
                server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
            } catch (BindException busy)
            {
                if (tries == 150)
                    throw busy;
                Thread.sleep(200);
            }
        }
        server.createContext("/audio106395/playlist.m3u", exchange -> {
            listFetches.incrementAndGet();
            reply(exchange, "#EXTM3U\n#EXTINF:-1,Station One\nhttp://localhost:8000/one\n");
        });
        server.createContext("/7.html", exchange -> reply(exchange,
                "<html><body>3,1,12,500,9,128,Song Title</body></html>"));
        server.start();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Opens the screen as the Dashboard does, by choosing its title.
     */
    private void open()
    {
        ListView titles = Robolectric.buildActivity(Dashboard.class).setup().get().getListView();
        for (int i = 0; i < titles.getCount(); i++)
        {
            if (("Playlist " + number).equals(titles.getItemAtPosition(i)))
                titles.performItemClick(null, i, i);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        try
        {
            controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(SherlockListActivity.class), next);
        } catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        screen = controller.setup().get();
        settle();
    }

    private void close()
    {
        controller.pause().stop().destroy();
        settle();
    }

    /**
     * Runs the player's and the playlist manager's commands until nothing new is started; other
     * started services are kept in others.
     */
    private void settle()
    {
        for (int round = 0; round < 50; round++)
        {
            idle(200);
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
                return;
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                service.onStartCommand(started, 0, round);
            else if (name.endsWith("_PlaylistManager"))
            {
                try
                {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), started)
                            .create().handleIntent();
                } catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
            } else if (!name.equals(AudioCacheService.class.getName()))
                others.add(started);
        }
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        settle();
    }

    private void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertPlaying(String title)
    {
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    private void assertBlinks()
    {
        View time = screen.findViewById(R.id.time_current);
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());
    }

    private void assertIndicator(int id, int drawable)
    {
        ImageView indicator = (ImageView) screen.findViewById(id);
        assertEquals(drawable, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    private MenuBuilder optionsMenu()
    {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Long-presses a row and chooses from the context menu as the user would.
     */
    private void longPress(int row, int choice)
    {
        ListView list = screen.getListView();
        list.setSelection(row);
        idle(0);
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(choice)))
            {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        fail("no " + screen.getString(choice));
    }

    private AlertDialog trackInfo(int row)
    {
        longPress(row, R.string.audio_context_menu_track_info);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private AudioItem item(int row)
    {
        return (AudioItem) screen.getListView().getItemAtPosition(row);
    }

    private String folder()
    {
        return "Audio" + number + "/playlist_556650_532887_" + number;
    }

    private Object field(String name)
    {
        try
        {
            java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
