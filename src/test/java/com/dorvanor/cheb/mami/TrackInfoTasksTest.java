/*
 * Runs HtmlFetchTask, MetadataLoader and LocalLoadTask under Robolectric, with their background
 * work on one single-thread executor, and collects every callback in the shared reports list.
 * HtmlFetchTask is tested against a local HttpServer on port 8000. Its /7.html handler serves
 * whatever the page and status fields hold at request time. The two metadata loaders get tags or
 * exceptions registered with ShadowMediaMetadataRetriever. After starting a task, each test calls
 * finish(), which waits for the executor, delivers posted results, and then drains reports so each
 * assertion sees only that task's callbacks.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info lookups: a stream's 7.html status page, an asset's or a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    /**
     * The server registers only /7.html, so these tests expect HtmlFetchTask to reach the status
     * page on the same host and port from this stream URL.
     */
    private static final String STREAM = "http://localhost:8000/stream";
    /**
     * assetTagsThroughMetadataLoader uses the first two names listed in this folder, so the folder
     * must hold at least two files.
     */
    private static final String ASSET = "Audio106381/playlist_556650_532887_106381/";

    /**
     * Holds AudioResult objects, "url code" strings and TrackTags in arrival order, and is filled
     * by both listener and callback.
     */
    private final List<Object> reports = new ArrayList<Object>();
    private final DownloadListener listener = new DownloadListener()
    {
        @Override
        public void onLoaded(AudioResult result)
        {
            reports.add(result);
        }

        @Override
        public void onError(String url, int code)
        {
            // Encodes an error as text so tests can compare it directly, for example STREAM + "
            // 404".
            reports.add(url + " " + code);
        }
    };
    private final TrackTagsCallback callback = reports::add;
    /**
     * Having a single thread makes tasks run in submission order, which lets finish() use an empty
     * task as a barrier.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private HttpServer server;
    /**
     * These fields are volatile because the test thread writes them and the server's handler
     * thread reads them.
     */
    private volatile int status = 200;
    private volatile String page;
    private volatile AsyncTask cancelOnRequest;

    @Before
    public void runTasksOnOneThread()
    {
        // Sends AsyncTask.execute work to background instead of Robolectric's default executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
        // Interrupts any task still running so its thread does not outlive the test.
        background.shutdownNow();
    }

    private void startServer() throws Exception
    {
        // Retries every 200 ms and throws on the 151st failed bind, which is about 30 seconds of
        // waiting.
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
        server.createContext("/7.html", exchange -> {
            if (cancelOnRequest != null)
            {
                // Cancels before any response bytes are written, so the task is cancelled while
                // its request is still open.
                cancelOnRequest.cancel(true);
            }
            // page must be set before a request arrives, because a null page makes getBytes throw
            // inside the handler.
            byte[] body = page.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    /** Waits for the background work, then delivers what it posted to the main thread. */
    private List<Object> finish() throws Exception
    {
        // Returns only after every earlier task on the single thread has finished, and throws
        // TimeoutException after 20 seconds.
        background.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Runs the callbacks the tasks posted to the main looper, which do not run until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the list before clearing it, so the returned list is unaffected by the clear.
        List<Object> got = new ArrayList<Object>(reports);
        reports.clear();
        return got;
    }

    @Test
    public void statusPageGivesItsSevenValues() throws Exception
    {
        // The values map in order: 3 current, 1 status, 12 peak, 500 max, 9 unique, 128 bitrate,
        // and then the title. The title keeps its own comma and has &amp; unescaped.
        page = "<html><body>3,1,12,500,9,128,Artist &amp; Co, Song</body></html>";
        startServer();
        new HtmlFetchTask(listener).execute(STREAM);
        List<Object> got = finish();
        assertEquals(1, got.size());
        AudioResult result = (AudioResult) got.get(0);
        assertEquals(3, result.getCurrentListeners());
        assertEquals(1, result.getStreamStatus());
        assertEquals(12, result.getPeakListeners());
        assertEquals(500, result.getMaxListeners());
        assertEquals(9, result.getUniqueListeners());
        assertEquals(128, result.getBitrate());
        assertEquals("Artist & Co, Song", result.getSongTitle());
    }

    @Test
    public void failedFetchReportsTheStreamThenTheEmptyResult() throws Exception
    {
        // No server is running yet, so the connection fails with -3. Each failure reports the
        // error first and then the empty result.
        new HtmlFetchTask(listener).execute(STREAM);
        assertEquals(Arrays.asList(STREAM + " -3", AudioResult.empty()), finish());
        // A string that is not a URL also gives -3.
        new HtmlFetchTask(listener).execute("no url");
        assertEquals(Arrays.asList("no url -3", AudioResult.empty()), finish());
        // A page without the comma-separated values gives -1.
        page = "<html><body><h1>Server busy, 3 listeners</h1></body></html>";
        startServer();
        new HtmlFetchTask(listener).execute(STREAM);
        assertEquals(Arrays.asList(STREAM + " -1", AudioResult.empty()), finish());
        // The non-numeric bitrate "many" also gives -1.
        page = "<html><body>3,1,12,500,9,many,Song</body></html>";
        new HtmlFetchTask(listener).execute(STREAM);
        assertEquals(Arrays.asList(STREAM + " -1", AudioResult.empty()), finish());
        // A non-200 HTTP status is reported as the code itself.
        status = 404;
        new HtmlFetchTask(listener).execute(STREAM);
        assertEquals(Arrays.asList(STREAM + " 404", AudioResult.empty()), finish());
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception
    {
        page = "<html><body>3,1,12,500,9,128,Song</body></html>";
        startServer();
        HtmlFetchTask task = new HtmlFetchTask(listener);
        // The handler cancels this task during its own request.
        cancelOnRequest = task;
        task.execute(STREAM);
        // A cancelled task calls neither onLoaded nor onError.
        assertEquals(Arrays.asList(), finish());
        assertTrue(task.isCancelled());
    }

    @Test
    public void assetTagsThroughMetadataLoader() throws Exception
    {
        String[] names = RuntimeEnvironment.getApplication().getAssets().list(ASSET);
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET + names[0]);
        // The key uses the same descriptor, offset and length that the loader passes to the
        // retriever, so the shadow returns the registered tags.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
                tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        // Artist is expected to come from the album artist key for assets.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // One descriptor, not an array, as most screens pass it.
        new MetadataLoader(callback).execute(tagged);
        TrackTags info = (TrackTags) finish().get(0);
        assertEquals("Band", info.getArtist());
        assertEquals("Album", info.getAlbum());
        assertEquals("1999", info.getYear());
        // Genre was never registered, and the expected value is an empty string, not null.
        assertEquals("", info.getGenre());
        tagged.close();

        AssetFileDescriptor unreadable = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET + names[1]);
        // Makes setDataSource throw for this file, which must yield empty TrackTags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(),
                unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException());
        new MetadataLoader(callback).execute(new AssetFileDescriptor[] { unreadable });
        assertEquals(Arrays.asList(TrackTags.empty()), finish());
        unreadable.close();
    }

    @Test
    public void fileTagsThroughLocalLoadTask() throws Exception
    {
        String url = "http://localhost:8000/podcast.mp3";
        // The shadow is keyed by the URL string, so no server is needed here, and the artist comes
        // from METADATA_KEY_ARTIST.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Speaker");
        new LocalLoadTask(callback).execute(url);
        assertEquals("Speaker", ((TrackTags) finish().get(0)).getArtist());

        String path = "/sdcard/Music/gone.mp3";
        // A missing file registered to throw must also yield empty TrackTags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        new LocalLoadTask(callback).execute(path);
        assertEquals(Arrays.asList(TrackTags.empty()), finish());
    }
}
