package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Screen 106381 as a user meets it: opened from the Dashboard, with the real AudioService and
 * AudioCacheService bound, its started services run and its broadcasts delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio106381Test
{
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Station One\nhttp://localhost:8000/one\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final AtomicInteger statusFetches = new AtomicInteger();
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void bindRealServices()
    {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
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
            server.stop(0);
        }
        background.shutdownNow();
    }

    /** Serves the screen's station list and its stream's status page on loopback. */
    private void serve() throws Exception
    {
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
            reply(exchange, "<html><body>3,1,12,500,9,128,Song Title</body></html>");
        });
        server.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException
    {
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
        for (int round = 0; round < 50; round++)
        {
            background.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
            {
                return;
            }
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (started.getAction() == null || started.getAction().endsWith("audio.action.START"))
            {
                // A bind is recorded as a start too; it carries no command.
                continue;
            }
            if (service == AudioService.class)
            {
                audio.onStartCommand(started, 0, round);
            }
            else if (service == AudioCacheService.class)
            {
                cache.onStartCommand(started, 0, round);
            }
            else if (IntentService.class.isAssignableFrom(service))
            {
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
                titles.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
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

    @Test
    public void opensWithItsTracks() throws Exception
    {
        serve();
        long t = System.currentTimeMillis();
        Audio106381 screen = open().get();
        System.out.println("ROWS " + rows(screen) + (System.currentTimeMillis() - t));
    }
}
