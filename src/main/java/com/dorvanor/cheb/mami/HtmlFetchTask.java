/*
 * Fetches a stream server's status page in the background and turns its comma-separated line into
 * an AudioResult. doInBackground derives the page URL from the stream URL, reads at most 4 KB and
 * either returns a parsed result or records an error code and returns null. onPostExecute then
 * runs on the main thread: for null it reports the URL and code, and in every case it hands the
 * listener a non-null result. Cancelling clears the listener, and onPostExecute checks for that
 * before reporting.
 */
package com.dorvanor.cheb.mami;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import android.os.AsyncTask;
import android.text.Html;

final class HtmlFetchTask extends AsyncTask<String, Void, AudioResult> {
    // Reads a SHOUTcast stream's 7.html status line off the main thread.
    private DownloadListener listener;
    /**
     * Written by doInBackground and read by onPostExecute, which uses it only in the error report.
     */
    private String url;
    /**
     * Stays 0 on success. -1 means the page was not a seven-field status line, -2 another I/O
     * error, and -3 a malformed URL or a refused connection. Any HTTP status other than 200 is
     * stored as it is.
     */
    private int errorCode;

    /**
     * The listener is dropped on cancel, so a cancelled fetch never reports.
     */
    HtmlFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    /**
     * A failure is reported through onError, then the shared empty result follows so the
     * screen still shows the item's own details.
     */
    @Override
    protected final void onPostExecute(AudioResult result) {
        if (!isCancelled() && this.listener != null) {
            if (result == null) {
                this.listener.onError(this.url, this.errorCode);
                // onLoaded still follows onError, so the listener gets exactly one result per
                // finished fetch.
                result = AudioResult.empty();
            }
            this.listener.onLoaded(result);
        }
    }

    @Override
    protected final AudioResult doInBackground(String... params) {
        this.url = params[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's server: http://host:port/7.html
            URL stream = new URL(this.url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast v1 sends the audio itself to anything that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getResponseCode opens the connection, so a refused connection surfaces here as a
            // ConnectException.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                this.errorCode = status;
                return null;
            }
            // At most 4 KB are read, so a stream served instead of the page is never drained.
            byte[] buffer = new byte[4096];
            int length = 0;
            InputStream in = connection.getInputStream();
            try {
                int count;
                // A read may return fewer bytes than asked, so length accumulates until the buffer
                // is full or the stream ends. Example: reads of 1500, 1500 and 1096 bytes fill all
                // 4096, and the loop stops without reading again.
                while (length < buffer.length
                        && (count = in.read(buffer, length, buffer.length - length)) != -1) {
                    length += count;
                }
            } finally {
                in.close();
            }
            // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
            // SONGTITLE; the song title may itself hold commas.
            String line = Html.fromHtml(new String(buffer, 0, length, "UTF-8")).toString().trim();
            // Before the split, fromHtml strips the page's tags and decodes entities, and trim
            // drops surrounding whitespace. The limit of 7 leaves later commas in the last field.
            // Example: "3,1,10,100,3,128,Artist, Title" gives the title "Artist, Title". A line
            // with fewer than six commas gives fewer fields and ends at -1.
            String[] fields = line.split(",", 7);
            if (fields.length == 7) {
                try {
                    // The six numeric fields are trimmed before parsing. The title is passed as
                    // split, so a space after its comma is kept.
                    return new AudioResult(Integer.parseInt(fields[0].trim()),
                            Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[2].trim()),
                            Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[4].trim()),
                            Integer.parseInt(fields[5].trim()),
                            fields[6]);
                } catch (NumberFormatException nfe) {
                    // Not a status line, handled below.
                }
            }
            this.errorCode = -1;
        } catch (MalformedURLException | ConnectException e) {
            // A bad URL, or a server that refuses the connection, is not asked again.
            this.errorCode = -3;
        } catch (IOException ioe) {
            this.errorCode = -2;
        } finally {
            // Runs on every path, including the early return on a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Null tells onPostExecute to report errorCode.
        return null;
    }
}
