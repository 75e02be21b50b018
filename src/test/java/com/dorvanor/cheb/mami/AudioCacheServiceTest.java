/*
 * Tests AudioCacheService against a local HTTP server whose paths serve audio, an HTML page with
 * the same bytes, or a 404. Robolectric only records service starts, so send() and select() run
 * the follow-up FileDownloader or AudioCacheLoader request by hand and then idle the main looper,
 * letting the results and broadcasts arrive. lastBroadcast() picks the newest result broadcast,
 * skipping the status-change reports that state updates send. The tests cover downloading and
 * finding the file in the cache, four kinds of failed download, deleting a file, saving and
 * reloading the cache map, one report per real state change, and the cache refresh that a bound
 * screen runs.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the service reads and writes.
     */
    private static final String X = "com.dorvanor.cheb.mami.extra.";
    /**
     * Prefix of the service's broadcast actions; the suffix names the result, such as DOWNLOADED
     * or ERROR.
     */
    private static final String BROADCAST = "com.dorvanor.cheb.mami.AudioCache.broadcast.";
    /**
     * Served as the download body and compared byte for byte with the file that ends up in the
     * cache.
     */
    private static final byte[] SONG = "RIFF-not-really-audio".getBytes();

    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // External storage must be mounted, because the test expects downloads under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", e -> reply(e, 200, "audio/mpeg", SONG, SONG.length));
        // Same bytes as song.mp3 but with an HTML content type; the failure test expects this
        // download to end in ERROR.
        server.createContext("/page.mp3", e -> reply(e, 200, "text/html", SONG, SONG.length));
        // The root context catches every other path with a 404; a length of -1 tells HttpServer
        // that no body follows.
        server.createContext("/", e -> reply(e, 404, "text/plain", new byte[0], -1));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange e, int code, String type, byte[] body, long length)
            throws IOException {
        e.getResponseHeaders().add("Content-Type", type);
        // The length is passed to HttpServer as is: -1 means no body, and a positive value must
        // match the bytes written.
        e.sendResponseHeaders(code, length);
        // Closing the body stream ends the exchange, so the client gets a complete response.
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    private static Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent("com.dorvanor.cheb.mami.AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", uri);
        // AUTOPLAY is set to true so the test can check that the DOWNLOADED broadcast carries the
        // flag back.
        intent.putExtra(X + "AUTOPLAY", true);
        return intent;
    }

    /** Sends the intent to the service and runs the FileDownloader request it starts, if any. */
    private void send(AudioCacheService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Only the next recorded start is taken, because one command starts at most one download.
        Intent download = shadowOf(app).getNextStartedService();
        if (download != null) {
            assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
            // handleIntent runs the download on the test thread, so it is finished before the
            // broadcast is checked.
            Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        }
        // Delivers whatever the download posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the newest broadcast backwards and skips STATUS_CHANGE reports, which state
        // updates also send; it returns null when no result broadcast was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith(BROADCAST)
                    && !sent.get(i).getAction().endsWith("STATUS_CHANGE")) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThere() throws IOException {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/song.mp3";

        send(service, cacheIntent("DOWNLOAD", uri));
        String path = service.getPath(uri);
        Intent done = lastBroadcast();
        assertEquals(BROADCAST + "DOWNLOADED", done.getAction());
        assertEquals(path, done.getStringExtra(X + "TO_PATH"));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getState(uri));
        // The cached file lies under the external storage directory that setUp marked as mounted.
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(new String(SONG), new String(Files.readAllBytes(new File(path).toPath())));

        // Asking again for a URI that is already cached gives ALREADY_IN_CACHE, and the state goes
        // to READY instead of staying DOWNLOADED.
        send(service, cacheIntent("DOWNLOAD", uri));
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", lastBroadcast().getAction());
        assertEquals(CacheState.READY, service.getState(uri));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws IOException {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Takes a free port and closes it again, so connections to that URI are refused.
        ServerSocket closed = new ServerSocket(0);
        String refused = "http://localhost:" + closed.getLocalPort() + "/song.mp3";
        closed.close();
        // Declares more bytes than it sends, then closes: the body ends early.
        ServerSocket cut = new ServerSocket(0);
        // Answers one connection that declares 100000 bytes but sends only SONG's 21 bytes before
        // closing.
        new Thread(() -> {
            try (Socket socket = cut.accept()) {
                socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                        + "Content-Length: 100000\r\n\r\n" + new String(SONG)).getBytes());
            } catch (IOException ignored) {
                // the test then fails on the missing ERROR
            }
        }).start();
        // The four failures are a 404, a refused connection, a wrong content type and a truncated
        // body.
        String[] uris = { base + "/missing.mp3", refused, base + "/page.mp3",
                "http://localhost:" + cut.getLocalPort() + "/cut.mp3" };
        for (String uri : uris) {
            send(service, cacheIntent("DOWNLOAD", uri));
            assertEquals(uri, BROADCAST + "ERROR", lastBroadcast().getAction());
            assertEquals(uri, CacheState.ERROR, service.getState(uri));
            assertFalse(uri, service.isCached(uri));
            // No partial file may remain at the path the service chose for a failed download.
            assertFalse(uri, new File(service.getPath(uri)).exists());
        }
        cut.close();
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/song.mp3";
        send(service, cacheIntent("DOWNLOAD", uri));
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        send(service, cacheIntent("DELETE", uri));
        Intent deleted = lastBroadcast();
        assertEquals(BROADCAST + "DELETED", deleted.getAction());
        // The DELETED broadcast names the URI, so receivers can tell which entry was removed.
        assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After deletion the entry is still known but goes back to READY.
        assertEquals(CacheState.READY, service.getState(uri));
    }

    /** Selects the cache file and runs the AudioCacheLoader request it starts. */
    private void select(AudioCacheService service, String filename) {
        // Selecting a cache file starts an AudioCacheLoader request, which is run here on the test
        // thread.
        service.selectCacheFile(filename);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cacheFileIsSavedOnDestroyAndLoadedAgain() {
        String uri = base + "/song.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // No file exists under this name yet, so the loader still broadcasts LOADED, with an empty
        // map.
        select(first.get(), "Test_cache.dat");
        // No file yet: an empty map is loaded and becomes the one that is saved later.
        assertEquals(BROADCAST + "LOADED", lastBroadcast().getAction());
        assertEquals("Test_cache.dat", first.get().cacheFile);
        assertFalse(first.get().hasItem(uri));
        // Path, cached mark, progress 1234 and state DOWNLOADED are all set so that each of them
        // can be checked after the reload.
        first.get().setPath(uri, "/somewhere/song.mp3");
        first.get().setCached(uri, true);
        first.get().updateItem(uri, 1234, CacheState.DOWNLOADED);

        // Destroying the service starts an AudioCacheSaver request, which is run by hand next.
        first.destroy();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        // The saver writes into the application's private files directory, under the selected
        // name.
        assertTrue(app.getFileStreamPath("Test_cache.dat").exists());

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new service knows nothing of the entry until the file is selected and loaded.
        assertFalse(second.hasItem(uri));
        select(second, "Test_cache.dat");
        assertTrue(second.isCached(uri));
        assertEquals("/somewhere/song.mp3", second.getPath(uri));
        assertEquals(CacheState.DOWNLOADED, second.getState(uri));
        assertEquals(1234, second.getItem(uri).progress);
        // Loading started nothing further: the loader's start was already taken by select(), and
        // no other start is queued.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(second.cache);
    }

    @Test
    public void onlyAChangedStateIsReported() {
        // The screens answer a report by running their cache task, which sets the states again.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Setting the same state twice sends one STATUS_CHANGE, so a screen's cache task does not
        // report back to itself in a loop.
        service.setState("http://localhost:8000/one", CacheState.PLAYING);
        service.setState("http://localhost:8000/one", CacheState.PLAYING);
        int reports = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().endsWith("STATUS_CHANGE"))
                reports++;
        }
        assertEquals(1, reports);
    }

    @Test
    public void aBoundScreensCacheTaskBringsTheEntriesInLine() throws IOException {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Both services are registered as the binders the screen gets, so its connections reach
        // these same instances.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ActivityController<Audio106387> controller = Robolectric.buildActivity(Audio106387.class).setup();
        // Runs the queued connection callbacks so the screen has stored the cache service before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        Audio106387 screen = controller.get();
        assertSame(cache, screen.audioCacheService);
        String gone = screen.playlist.getItem(0).getUri();
        String kept = screen.playlist.getItem(1).getUri();
        String played = screen.playlist.getItem(2).getUri();
        // Both entries get a generated path and a cached mark, but only kept gets a real file
        // below.
        for (String uri : new String[] { gone, kept }) {
            cache.setPath(uri, cache.createPath(uri));
            cache.setCached(uri, true);
        }
        // The cache directory may not exist yet, and the write below would fail without it.
        new File(cache.getCacheDirectory()).mkdirs();
        Files.write(new File(cache.getPath(kept)).toPath(), SONG);
        // played is not the service's current item, so the refresh task should stop it.
        cache.setState(played, CacheState.PLAYING);

        // The next start binds again; the audio connection then runs the screen's
        // Audio106387CacheRefreshTask: a mark without its file goes, PLAYING off the current item stops.
        controller.pause().stop();
        // Restarting binds again, and the resulting connection runs the screen's refresh task.
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(kept));
        assertEquals(CacheState.STOPPED, cache.getState(played));
    }
}
