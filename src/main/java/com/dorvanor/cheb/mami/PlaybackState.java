/*
 * The playback phases a Playlist records from the service. A new Playlist starts at Stopped.
 */
package com.dorvanor.cheb.mami;

/**
 * The names are mixed case as every caller writes them; they are sent by name.
 */
public enum PlaybackState {
    Preparing,
    Stopped,
    Playing,
    Paused
}
