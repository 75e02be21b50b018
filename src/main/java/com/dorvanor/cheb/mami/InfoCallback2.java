package com.dorvanor.cheb.mami;

/**
 * Receives the tags MetadataLoader or LocalLoadTask read from a track.
 */
public interface InfoCallback2 {
    void onTrackInfo(TrackInfo2 info);
}
