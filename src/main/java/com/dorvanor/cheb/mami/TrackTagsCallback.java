/*
 * TrackInfoListener implements it and also accepts a null argument.
 */
package com.dorvanor.cheb.mami;

/**
 * Receives the tags MetadataLoader or LocalLoadTask read from a track.
 */
public interface TrackTagsCallback {
    void onTrackInfo(TrackTags info);
}
