/*
 * Tells Playlist.moveToNext why the cursor moves, which decides its repeat and end-of-list
 * handling.
 */
package com.dorvanor.cheb.mami;

/**
 * Why the playlist moves on: MANUAL is the user's next, COMPLETED the end of a track (which
 * repeats the track under RepeatMode.ONE_TRACK and stops after the last one unless ALL_TRACKS).
 */
public enum NextReason {
    MANUAL,
    COMPLETED
}
