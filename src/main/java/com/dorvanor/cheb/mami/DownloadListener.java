/*
 * Callback pair for the status page fetch: a parsed result on success, or the stream url and a
 * code on failure.
 */
package com.dorvanor.cheb.mami;

/**
 * Receives what HtmlFetchTask got from a stream's 7.html status page.
 */
public interface DownloadListener {
    void onLoaded(AudioResult result);

    /**
     * The url is the stream's URL as the task was given it; the code is -1 for a page that is not
     * a status line, -2 for an I/O failure, -3 for an invalid URL, or the HTTP status.
     */
    void onError(String url, int code);
}
