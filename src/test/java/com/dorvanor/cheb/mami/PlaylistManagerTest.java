/*
 * Drives each screen's playlist manager, an IntentService, one intent at a time. run() hands the
 * intent to onHandleIntent on the test thread, then idles the main looper so the broadcasts reach
 * the receiver that listen() registered. The managers' static methods, whose names differ between
 * screens, are found by signature through reflection. That is how a skeleton playlist is handed
 * over before EXPAND and how the held playlist and status are read back. An HTTP server on
 * loopback answers the playlist address the screen lists, and its hook can act while the manager
 * waits for the reply.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The playlist managers driven by the intents a screen sends (LOAD, EXPAND, SAVE, CANCEL with the
 * screens' extras), their broadcasts caught with the filter a screen registers, and their static
 * state read as a screen reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every extra a manager reads or broadcasts is this prefix plus a name such as FILENAME or
     * STATUS.
     */
    private static final String EXTRA = "com.dorvanor.cheb.mami.PlaylistManager.extra.";
    private static final String[] SCREENS = {"106381", "106382", "106383", "106384", "106385",
            "106386", "106387", "106388", "106394", "106395", "106396", "106398"};
    /**
     * Two entries: one with an EXTINF title and a full address, then, after a blank line, a bare
     * relative path. The first test shows the path resolved against the server.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Station One\n"
            + "http://localhost:8000/one\n\n/two\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;

    @After
    public void stopServer()
    {
        // Not every test starts a server; stopping it with no delay frees the fixed port for the
        // next test.
        if (server != null)
        {
            server.stop(0);
        }
    }

    private interface Handler
    {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Serves 81's listed playlist address on loopback; the handler runs before the reply. */
    private void serve(final Handler before) throws Exception
    {
        // The port and path are fixed because they must match the address listed in the screen's
        // resources.
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/audio106381/playlist.m3u", exchange -> {
            try
            {
                // HttpHandler may only throw IOException, so anything else the hook throws is
                // wrapped.
                before.handle(exchange);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            byte[] body = M3U.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    /** Registers for the five broadcasts as the screen does. */
    private void listen(String screen)
    {
        // Each screen's broadcasts carry their own prefix, so a receiver for one screen ignores
        // another's; in the loop tests one receiver per screen piles up.
        String prefix = "com.dorvanor.cheb.mami.Audio" + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_SAVED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Class<? extends IntentService> manager(String screen) throws Exception
    {
        // The manager class name is built from the screen number; Class.forName throws for a
        // screen that has no manager.
        return Class.forName("com.dorvanor.cheb.mami.Audio" + screen + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    private Intent intent(String screen, String action) throws Exception
    {
        return new Intent("com.dorvanor.cheb.mami.Audio" + screen + ".PlaylistManager.action."
                + action, null, app, manager(screen));
    }

    /** Each manager names its statics its own way: call the one with this signature. */
    private static Object callStatic(String screen, Class<?> returns, Class<?> param, Object arg)
            throws Exception
    {
        // getDeclaredMethods has no set order, so the first static with a matching return type and
        // a single matching parameter (or none when param is null) is called; no match fails the
        // test.
        for (Method m : manager(screen).getDeclaredMethods())
        {
            Class<?>[] p = m.getParameterTypes();
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && (param == null ? p.length == 0 : p.length == 1 && p[0] == param))
            {
                m.setAccessible(true);
                return param == null ? m.invoke(null) : m.invoke(null, arg);
            }
        }
        throw new AssertionError("no such static in manager " + screen);
    }

    private static Playlist held(String screen) throws Exception
    {
        // The no-argument static returning a Playlist gives the playlist the manager holds.
        return (Playlist) callStatic(screen, Playlist.class, null, null);
    }

    private PlaylistStatus status(String screen) throws Exception
    {
        // The status static takes a ContextWrapper, and the application is passed as one.
        return (PlaylistStatus) callStatic(screen, PlaylistStatus.class, ContextWrapper.class, app);
    }

    /** Runs one intent on the manager, then delivers its broadcasts; returns the last one. */
    private Intent run(IntentServiceController<? extends IntentService> controller)
    {
        // Cleared first so the returned intent, and any index into broadcasts, refer only to this
        // run.
        broadcasts.clear();
        // Runs the handler synchronously; what it broadcasts waits on the main looper until the
        // idle below.
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the run broadcast nothing.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private Intent run(Intent intent) throws Exception
    {
        // A fresh service is built for the class the intent names, so every run starts from
        // create().
        return run(Robolectric.buildIntentService(Class.forName(intent.getComponent()
                .getClassName()).asSubclass(IntentService.class), intent).create());
    }

    private static String action(Intent broadcast)
    {
        // The action's last dotted segment, for example PLAYLIST_SAVED.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    /** The track-less playlist a screen hands the manager before EXPAND. */
    private void handSkeleton(String screen) throws Exception
    {
        Playlist skeleton = new PlaylistExpander(app)
                .setFolder("Audio" + screen + "/playlist_556650_532887_" + screen)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(PlayOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.ALL_TRACKS).setActivityClassName("Audio" + screen)
                .build();
        // A void static taking one Playlist is the setter; passing null to it elsewhere empties
        // the held playlist.
        callStatic(screen, void.class, Playlist.class, skeleton);
    }

    private Intent expandIntent(String screen) throws Exception
    {
        Intent intent = intent(screen, "EXPAND");
        String[] kinds = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        // The four extra names and the four array suffixes line up by index; ids are looked up by
        // name because every screen has its own arrays.
        for (int i = 0; i < 4; i++)
        {
            intent.putExtra(EXTRA + kinds[i] + "_RES_ID", app.getResources().getIdentifier(
                    "Audio" + screen + "_track_" + arrays[i], "array", app.getPackageName()));
        }
        intent.putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json");
        // Asks the manager to write the file once expanded, which is why a SAVED broadcast follows
        // EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static List<String> uris(Playlist p)
    {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++)
        {
            // One string per track holding uri, type and title, so order and all three fields are
            // compared at once.
            uris.add(p.getItem(i).getUri() + " " + p.getItem(i).getTrackType() + " "
                    + p.getItem(i).getTitle());
        }
        return uris;
    }

    @Test
    public void expandFetchesTheListedM3uSavesTheFileAndReportsItsStatusOnTheWay() throws Exception
    {
        final List<Object> seenMidway = new ArrayList<Object>();
        serve(exchange -> {
            // What a screen recreated during the expansion reads.
            seenMidway.add(Audio106381_PlaylistManager.getStatus(app));
            seenMidway.add(Audio106381_PlaylistManager.isExpanding(app));
            seenMidway.add(Audio106381_PlaylistManager.isLoadingOrExpanding(app));
            seenMidway.add(Audio106381_PlaylistManager.isSavingOrExpanding(app));
        });
        listen("106381");
        handSkeleton("106381");
        run(expandIntent("106381"));

        assertEquals(List.of(PlaylistStatus.EXPANDING, true, true, true), seenMidway);
        // SAVE_AFTER_EXPANDING yields two broadcasts in this order: expanded, then saved.
        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        assertEquals("Audio106381/playlist_556650_532887_106381",
                broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", action(broadcasts.get(1)));
        Playlist expanded = Audio106381_PlaylistManager.getPlaylist();
        // The three assets and the direct stream keep their places, and the M3U track from the
        // resources becomes the file's two entries, the relative one resolved against the server.
        assertEquals(List.of("tone1.wav ASSET Tone A", "tone2.wav ASSET Tone C sharp",
                "tone3.wav ASSET Tone E",
                "http://localhost:8000/audio106381/stream STREAM Local stream",
                "http://localhost:8000/one STREAM Station One",
                "http://localhost:8000/two STREAM Local stations"), uris(expanded));
        assertEquals("Audio106381/playlist_556650_532887_106381", expanded.getFolder());
        assertEquals(RepeatMode.ALL_TRACKS, expanded.getRepeatMode());
        assertTrue(app.getFileStreamPath("Audio106381_playlist.json").isFile());
        // After the save the status is SAVED and no load or expansion is reported as running.
        assertEquals(PlaylistStatus.SAVED, Audio106381_PlaylistManager.getStatus(app));
        assertFalse(Audio106381_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandWithoutAServerKeepsEveryOtherTrack() throws Exception
    {
        listen("106381");
        handSkeleton("106381");
        // With no server listening the M3U track yields nothing; the other four tracks stay and
        // the expansion is still saved.
        assertEquals("PLAYLIST_SAVED", action(run(expandIntent("106381"))));
        assertEquals(4, Audio106381_PlaylistManager.getPlaylist().size());
        assertEquals(TrackType.STREAM, Audio106381_PlaylistManager.getPlaylist().getItem(3)
                .getTrackType());
    }

    @Test
    public void cancelDuringTheExpansionIsReportedAsCancelled() throws Exception
    {
        listen("106381");
        handSkeleton("106381");
        Playlist skeleton = Audio106381_PlaylistManager.getPlaylist();
        // Built before serving so the hook can reach this same service instance.
        final IntentServiceController<Audio106381_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio106381_PlaylistManager.class,
                        expandIntent("106381")).create();
        final Intent cancel = intent("106381", "CANCEL");
        // The cancel arrives through onStartCommand while onHandleIntent waits on the fetch, that
        // is, during a running expansion.
        serve(exchange -> controller.get().onStartCommand(cancel, 0, 2));
        Intent error = run(controller);

        // Only the ERROR broadcast is sent, with no EXPANDED and no SAVED.
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR", action(error));
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(skeleton.getId(), error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The held playlist is still the very skeleton instance, and no file was written.
        assertSame(skeleton, Audio106381_PlaylistManager.getPlaylist());
        assertFalse(app.getFileStreamPath("Audio106381_playlist.json").exists());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio106381_PlaylistManager.getStatus(app));
    }

    @Test
    public void everyManagerSavesLoadsAndExpandsItsScreensPlaylist() throws Exception
    {
        for (String screen : SCREENS)
        {
            String file = "Audio" + screen + "_playlist.json";
            listen(screen);
            handSkeleton(screen);
            assertEquals(screen, "PLAYLIST_SAVED", action(run(expandIntent(screen))));
            Playlist saved = held(screen);
            assertEquals(screen, "tone1.wav", saved.getItem(0).getUri());
            // Changes a plain save must carry over: the shuffle order, the position and the paused
            // state.
            saved.setPlayOrder(PlayOrder.SHUFFLE);
            saved.shuffle();
            saved.setCurrentIndex(2);
            saved.setPlaybackState(PlaybackState.Paused);

            Intent save = intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", file);
            assertEquals(screen, "PLAYLIST_SAVED", action(run(save)));
            assertEquals(screen, file, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
            assertEquals(screen, PlaylistStatus.SAVED, status(screen));

            // Empties the held playlist so the LOAD below has to rebuild it from the file.
            callStatic(screen, void.class, Playlist.class, null);
            // A one-day max age, while the file was written moments ago, so the status is FRESH.
            Intent load = intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(screen, "PLAYLIST_LOADED", action(run(load)));
            assertEquals(screen, PlaylistStatus.FRESH, status(screen));
            Playlist loaded = held(screen);
            assertEquals(screen, uris(saved), uris(loaded));
            assertTrue(screen, loaded.isSameAs(saved));
            assertEquals(screen, saved.getFolder(), loaded.getFolder());
            assertEquals(screen, PlayOrder.SHUFFLE, loaded.getPlayOrder());
            assertEquals(screen, RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
            assertEquals(screen, PlaybackState.Paused, loaded.getPlaybackState());
            assertEquals(screen, 2, loaded.getCurrentIndex());
            // Stepping both playlists forward in lockstep shows the loaded one kept the same
            // permutation, not just the same current index.
            for (int i = 0; i < saved.size(); i++)
            {
                saved.moveToNext(NextReason.MANUAL);
                loaded.moveToNext(NextReason.MANUAL);
                assertEquals(screen + " keeps the shuffle order", saved.getCurrentIndex(),
                        loaded.getCurrentIndex());
            }

            // A SAVE without FILENAME fails with ERROR_SAVING.
            Intent unnamed = intent(screen, "SAVE");
            Intent error = run(unnamed);
            assertEquals(screen, "ERROR", action(error));
            assertEquals(screen, "ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));

            Intent missing = intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "none.json");
            Intent notLoaded = run(missing);
            assertEquals(screen, "PLAYLIST_NOT_LOADED", action(notLoaded));
            assertEquals(screen, "NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

            // Overwrites the saved file with text that is not JSON; the earlier LOAD intent, run
            // again, then reports ERROR_LOADING.
            try (OutputStream out = new FileOutputStream(app.getFileStreamPath(file)))
            {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            notLoaded = run(load);
            assertEquals(screen, "PLAYLIST_NOT_LOADED", action(notLoaded));
            assertEquals(screen, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, PlaylistStatus.ERROR_LOADING, status(screen));
        }
    }

    @Test
    public void everyManagerReportsAnExpansionAfterACancelOnceAsCancelled() throws Exception
    {
        for (String screen : SCREENS)
        {
            listen(screen);
            handSkeleton(screen);
            IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(manager(screen), expandIntent(screen)).create();
            // The cancel reaches the service before handleIntent starts the expansion, and a
            // single ERROR broadcast still follows.
            controller.get().onStartCommand(intent(screen, "CANCEL"), 0, 1);
            Intent error = run(controller);
            assertEquals(screen, 1, broadcasts.size());
            assertEquals(screen, "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, status(screen));
        }
    }

    @Test
    public void aStaleFileOrOneThatIsNotAPlaylistIsNotLoaded() throws Exception
    {
        listen("106381");
        handSkeleton("106381");
        // Saves the skeleton so there is a file to age.
        run(intent("106381", "SAVE").putExtra(EXTRA + "FILENAME", "Audio106381_playlist.json"));
        File file = app.getFileStreamPath("Audio106381_playlist.json");
        // Backdates the file by two days, twice the one-day limit below.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent load = intent("106381", "LOAD")
                .putExtra(EXTRA + "FILENAME", "Audio106381_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        Intent stale = run(load);
        assertEquals("PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A max age of 0 turns the age check off.
        assertEquals("PLAYLIST_LOADED",
                action(run(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L))));

        // The putExtra above changed load itself, so the age check stays off; the failure can then
        // only come from the content, valid JSON whose tracks field is a string.
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write("{\"tracks\": \"none\"}".getBytes("UTF-8"));
        }
        Intent notAPlaylist = run(load);
        assertEquals("PLAYLIST_NOT_LOADED", action(notAPlaylist));
        assertEquals("ERROR_LOADING", notAPlaylist.getStringExtra(EXTRA + "STATUS"));
        // The failed load leaves no load or expansion reported as running.
        assertFalse(Audio106381_PlaylistManager.isLoadingOrExpanding(app));
    }
}
