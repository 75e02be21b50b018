/*
 * Fetches one url at a time on the IntentService worker, writes the body to a file and broadcasts
 * each outcome with the uri, path and autoplay flag sent back. Cancellation is a shared set of
 * uris: onStartCommand adds to it on the main thread and the copy loop checks it between reads.
 * Checks of status code, content type and length decide between DOWNLOADED, ERROR and CANCELLED.
 */
package com.dorvanor.cheb.mami;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR by broadcast. A file that does not end up complete is deleted.
 * CANCEL is taken in onStartCommand, so it reaches the download that is running instead of waiting
 * behind it.
 */
public class FileDownloader extends IntentService {
    /**
     * An entry stays until the next download of that uri begins or the running download takes it
     * out.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning without calling super keeps a cancel intent out of the work queue, so
        // onHandleIntent never sees it.
        if ("com.dorvanor.cheb.mami.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.dorvanor.cheb.mami.extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uri = intent.getStringExtra("com.dorvanor.cheb.mami.extra.FROM_URI");
        final String path = intent.getStringExtra("com.dorvanor.cheb.mami.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.dorvanor.cheb.mami.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.dorvanor.cheb.mami.extra.OVERWRITE", false);
        // Callers must send these types in lower case and without parameters, because only such
        // values can match the normalized type below.
        final ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.dorvanor.cheb.mami.extra.UNACCEPTABLE_MIME_TYPES");
        // A cancel left over from an earlier download of this uri does not stop this one.
        cancelled.remove(uri);

        File file = new File(path);
        // Without OVERWRITE a file already at the path is taken as the download.
        if (!overwrite && file.exists()) {
            broadcast("com.dorvanor.cheb.mami.FileDownloader.broadcast.DOWNLOADED", uri, path, autoplay, null);
            return;
        }
        // Sent before connecting, so listeners see DOWNLOADING even when the request then fails.
        broadcast("com.dorvanor.cheb.mami.FileDownloader.broadcast.DOWNLOADING", uri, path, autoplay, null);

        String error = null;
        boolean complete = false;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // openConnection does not connect; getResponseCode below sends the request, and if it
            // throws, the IOException branch handles it.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code;
            } else if (type != null && unacceptables.contains(type.split(";")[0].trim().toLowerCase())) {
                error = "Unacceptable content type " + type;
            } else {
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                long total = 0;
                // The cancel check runs before each read, so a cancel stops the copy within one
                // 8192-byte buffer and no further read is made.
                while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                }
                // Removing the mark both takes up the cancel and tells whether one arrived, so a
                // cancel that came after the last read still counts.
                complete = !cancelled.remove(uri);
                // A body that ends before its Content-Length is a half file.
                int length = connection.getContentLength();
                // getContentLength is -1 when the server sent no length, which skips the check; a
                // length of 5000 with 4096 bytes read fails it.
                if (complete && length >= 0 && total != length) {
                    complete = false;
                    error = "Incomplete download: " + total + " of " + length + " bytes";
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                // A failed close can leave data unwritten, so the file counts as incomplete even
                // when the copy finished.
                complete = false;
                error = e.toString();
            }
            if (connection != null)
                connection.disconnect();
        }

        if (complete) {
            broadcast("com.dorvanor.cheb.mami.FileDownloader.broadcast.DOWNLOADED", uri, path, autoplay, null);
        } else {
            // Only a file this run opened is deleted; when the HTTP or type check failed, any
            // earlier file at the path stays in place.
            if (out != null)
                file.delete();
            // An error wins; the only way to end incomplete with no error is a cancel.
            if (error != null)
                broadcast("com.dorvanor.cheb.mami.FileDownloader.broadcast.ERROR", uri, path, autoplay, error);
            else
                broadcast("com.dorvanor.cheb.mami.FileDownloader.broadcast.CANCELLED", uri, path, autoplay, null);
        }
    }

    private void broadcast(String action, String uri, String path, boolean autoplay, String error) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorvanor.cheb.mami.extra.FROM_URI", uri);
        result.putExtra("com.dorvanor.cheb.mami.extra.TO_PATH", path);
        result.putExtra("com.dorvanor.cheb.mami.extra.AUTOPLAY", autoplay);
        if (error != null)
            result.putExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE", error);
        sendBroadcast(result);
    }
}
