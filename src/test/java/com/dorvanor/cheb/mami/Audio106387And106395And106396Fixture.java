/*
 * Gives the three playlist screens one test setup built around a single AudioService and
 * AudioCacheService per test. The before-test method creates both services and binds them, and it
 * starts the loopback server for 106395. After that, open finds the screen's row on a fresh
 * Dashboard and launches whatever activity the Dashboard starts for it. The helpers that change
 * something (open, close, click, longPress) all finish with settle, which routes each started
 * service: it records play commands, hands them to the shared service, and keeps other starts in
 * others. Because the services outlive each open/close pair, a reopened screen finds the playback
 * state the last one left.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests of screens 106387, 106395 and 106396 share: the screen opened from the Dashboard
 * with the real AudioService and AudioCacheService bound; what it starts is run (the player's
 * commands, the playlist manager) and the rest is kept for inspection. Every media source plays
 * for ten seconds; background tasks run on the calling thread. 106395's station list and its
 * stream's status page are served on loopback.
 */
public abstract class Audio106387And106395And106396Fixture
{
    /**
     * Also forms the Dashboard row title ("Playlist " + number) and the asset folder path.
     */
    final String number;
    /**
     * True only for "106395", and that alone decides whether serve runs before each test.
     */
    final boolean expandable;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests for the station list; the server's handlers run on its own thread, hence the
     * atomic counter.
     */
    final AtomicInteger listFetches = new AtomicInteger();
    /**
     * Services started in this order that are neither AudioService, AudioCacheService nor a
     * _PlaylistManager; the fixture only adds to it, and tests clear it themselves.
     */
    final List<Intent> others = new ArrayList<Intent>();
    /** The track index of every play command the screen sent AudioService. */
    final List<Integer> plays = new ArrayList<Integer>();
    /**
     * Created once per test, so they survive every close and reopen within that test.
     */
    AudioService service;
    AudioCacheService cache;
    HttpServer server;
    /**
     * Replaced on every open, so after a reopen they refer to the new activity.
     */
    ActivityController<? extends SherlockListActivity> controller;
    SherlockListActivity screen;

    Audio106387And106395And106396Fixture(String number)
    {
        this.number = number;
        this.expandable = number.equals("106395");
    }

    @Before
    public void bindTheRealServices() throws Exception
    {
        // Set before any screen exists, so that no task a screen starts goes to the normal
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source lasts 10000 ms and takes 100 ms to prepare, which fits inside the 200 ms
        // that settle idles each round.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // An asset source is known by its offset in the package, whoever opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The services are created directly, and their binders are registered below so that the
        // screen's bindService calls reach these same instances.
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
        // Puts back the descriptor transform set in setup so it does not carry into other tests.
        DataSource.reset();
        if (server != null)
            server.stop(0);
    }

    /**
     * Serves the station list and the stream's status page, waiting while another run holds the
     * port.
     */
    void serve() throws Exception
    {
        // Retries every 200 ms; the wait ends at the 150th failure, after about 30 s of sleeping,
        // and that BindException is then thrown.
        for (int tries = 0; server == null; tries++)
        {
            try
            {
                // A backlog of 0 leaves the queue length to the system default.
                server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
            } catch (BindException busy)
            {
                if (tries == 150)
                    throw busy;
                Thread.sleep(200);
            }
        }
        server.createContext("/audio106395/playlist.m3u", exchange -> {
            // Counted before the reply, so a request counts even if writing the reply fails.
            listFetches.incrementAndGet();
            reply(exchange, "#EXTM3U\n#EXTINF:-1,Station One\nhttp://localhost:8000/one\n");
        });
        server.createContext("/7.html", exchange -> reply(exchange,
                "<html><body>3,1,12,500,9,128,Song Title</body></html>"));
        server.start();
    }

    static void reply(HttpExchange exchange, String body) throws IOException
    {
        // The length sent is in bytes, not chars, so the declared length matches what is written
        // even for non-ASCII text.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        // Headers must already be sent here; closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Opens the screen as the Dashboard does, by choosing its title.
     */
    void open()
    {
        open(number);
    }

    void open(String number)
    {
        // A new Dashboard every time; every row titled "Playlist " + number is clicked, and if
        // none matches, next stays null and the lines below throw NullPointerException.
        ListView titles = Robolectric.buildActivity(Dashboard.class).setup().get().getListView();
        for (int i = 0; i < titles.getCount(); i++)
        {
            if (("Playlist " + number).equals(titles.getItemAtPosition(i)))
                titles.performItemClick(null, i, i);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        try
        {
            // The class comes from the started intent, so the test follows the Dashboard's own
            // mapping and the screen receives that intent's extras.
            controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(SherlockListActivity.class), next);
        } catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        // setup drives the screen to resumed; settle then runs whatever it started while coming
        // up, such as the first play command.
        screen = controller.setup().get();
        settle();
    }

    void close()
    {
        // settle runs the commands the screen sends while it stops and is destroyed.
        controller.pause().stop().destroy();
        settle();
    }

    /**
     * Runs the player's and the playlist manager's commands until nothing new is started; other
     * started services are kept in others.
     */
    void settle()
    {
        // At most 50 rounds of one started service each, i.e. 10 s of looper time; if starts keep
        // coming, it returns with some still queued.
        for (int round = 0; round < 50; round++)
        {
            // Idling first lets posted callbacks and the 100 ms media preparation finish before
            // the next started service is taken.
            idle(200);
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
                return;
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                if ("com.dorvanor.cheb.mami.audio.action.PLAY".equals(started.getAction()))
                    plays.add(started.getIntExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", -1));
                // Startup only records the intent, so the command is delivered by hand; the round
                // number serves as the start id.
                service.onStartCommand(started, 0, round);
            }
            else if (name.endsWith("_PlaylistManager"))
            {
                try
                {
                    // A fresh IntentService for every start; handleIntent runs its work on this
                    // thread before the next round.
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

    void click(int id)
    {
        screen.findViewById(id).performClick();
        settle();
    }

    void idle(long millis)
    {
        // Moves the main looper's clock forward and runs everything due by then; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void assertPlaying(String title)
    {
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    void assertBlinks()
    {
        // Takes two samples 500 ms apart and passes if they differ, i.e. if the field toggled an
        // odd number of times in between.
        View time = screen.findViewById(R.id.time_current);
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());
    }

    void assertIndicator(int id, int drawable)
    {
        ImageView indicator = (ImageView) screen.findViewById(id);
        // Compares the resource the drawable was created from, not the drawable object itself.
        assertEquals(drawable, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    MenuBuilder optionsMenu()
    {
        // A fresh menu goes through both callbacks, so its checked states show what prepare sets
        // now.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Long-presses a row and chooses from the context menu as the user would.
     */
    void longPress(int row, int choice)
    {
        ListView list = screen.getListView();
        list.setSelection(row);
        // Lets the layout pass after setSelection run, so the row has a child view.
        idle(0);
        // A ListView holds children only for visible rows, so the child index is the row minus the
        // first visible position.
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        // The context menu appears as a dialog whose list items are MenuItems, and they are
        // matched by their title text.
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

    AlertDialog trackInfo(int row)
    {
        longPress(row, R.string.audio_context_menu_track_info);
        // After the choice the newest dialog is the info dialog, not the context menu.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        return info;
    }

    AudioItem item(int row)
    {
        return (AudioItem) screen.getListView().getItemAtPosition(row);
    }

    String folder()
    {
        // For "106387" this gives "Audio106387/playlist_556650_532887_106387".
        return "Audio" + number + "/playlist_556650_532887_" + number;
    }

    Object field(String name)
    {
        try
        {
            // Looks only at fields declared on the screen's own class; a superclass field is not
            // found and ends in AssertionError.
            java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // Fails on a hidden view instead of returning its stale text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
