package com.dorvanor.cheb.mami;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask {
    // Loads track metadata off the main thread.
    private TrackTagsCallback listener;
    /**
     * The callback is dropped on cancel, so a cancelled load never reports.
     */
    public MetadataLoader(TrackTagsCallback callback) {
        this.listener = callback;
    }

    @Override
    protected final void onCancelled() {
        // Cancelled - release the listener.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        TrackTags info = (TrackTags) result;
        // Both the cancel check and the null check guard against late delivery after onCancelled.
        if (!isCancelled()) {
            if (this.listener != null) {
                this.listener.onTrackInfo(info);
            }
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Only params[0] is read. A null first descriptor yields empty info. An empty array fails
        // inside the try, is caught as a RuntimeException, and also yields empty info.
        Object[] descriptors = params;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (descriptors[0] != null) {
                AssetFileDescriptor descriptor = (AssetFileDescriptor) descriptors[0];
                retriever.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getLength());
                // Prefer the track artist, fall back to the album artist.
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                artist = artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                return new TrackTagsBuilder()
                        .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(artist)
                        .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (RuntimeException re) {
            re.printStackTrace();
        } finally {
            // Runs on every path, including the early return with built info. On API 29+
            // release() declares an IOException.
            try {
                retriever.release();
            } catch (IOException ioe) {
                // Nothing more to do with a retriever that failed to release.
            }
        }
        // Never returns null, so onPostExecute always receives a TrackTags.
        return TrackTags.empty();
    }
}
