/*
 * Reads a track's tags with MediaMetadataRetriever in the background and delivers a TrackTags to a
 * callback on the main thread. doInBackground chooses a network or a file data source from the
 * URI's scheme, builds the tags, and releases the retriever on every path. Any runtime failure
 * yields TrackTags.empty() rather than null. Cancelling drops the callback, so onPostExecute
 * reports nothing afterwards.
 */
package com.dorvanor.cheb.mami;

import java.io.IOException;
import java.util.HashMap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

final class LocalLoadTask extends AsyncTask<String, Void, TrackTags> {
    // Reads a track's tags by URI off the main thread, as MetadataLoader does for assets.
    private TrackTagsCallback listener;

    /**
     * The callback is dropped on cancel, so a cancelled load never reports.
     */
    LocalLoadTask(TrackTagsCallback callback) {
        this.listener = callback;
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(TrackTags info) {
        if (!isCancelled() && this.listener != null) {
            this.listener.onTrackInfo(info);
        }
    }

    @Override
    protected final TrackTags doInBackground(String... params) {
        // A new retriever is made for each load and released in the finally block.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A null params[0] throws at startsWith, and that ends up in the RuntimeException
            // catch.
            String uri = params[0];
            // A remote file is read over HTTP, anything else as a file path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The map form of setDataSource takes a network URL plus request headers. The
                // empty map sends no extra headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // The single-string form takes a local file path.
                retriever.setDataSource(uri);
            }
            // Prefer the track artist, fall back to the album artist.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // extractMetadata returns null for a missing key, so the album artist is read only
            // when the track artist is absent. Both may be null.
            artist = artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            // Each missing tag reaches the builder as null.
            return new TrackTagsBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist)
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException re) {
            // A null or unreadable URI gives empty info, never null.
        } finally {
            try {
                // The IOException is caught so that a failed release never replaces the result
                // being returned.
                retriever.release();
            } catch (IOException ioe) {
                // Nothing more to do with a retriever that failed to release.
            }
        }
        // Reached only after a RuntimeException, because the try block otherwise returns.
        return TrackTags.empty();
    }
}
