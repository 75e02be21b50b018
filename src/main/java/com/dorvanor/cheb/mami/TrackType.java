/*
 * Maps track_types strings to kinds by matching constant names case-insensitively. For example,
 * "Stream" gives STREAM and "video" gives URL. Only STREAM counts as a live stream.
 */
package com.dorvanor.cheb.mami;

/**
 * Kind of a track, from the strings of a screen's track_types array: "asset" (bundled under the
 * playlist folder), "url" (a remote audio file), "stream" (live radio) and "playlist" (a remote M3U
 * file whose entries become streams when the playlist is expanded).
 */
public enum TrackType {
    ASSET,
    URL,
    STREAM,
    PLAYLIST;

    boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * Ignores case; an unknown or missing string gives URL.
     */
    static TrackType fromString(String s) {
        // equalsIgnoreCase(null) is false for every constant, so a null string falls through to
        // URL.
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(s)) {
                return type;
            }
        }
        return URL;
    }
}
