/*
 * Has a single mode, STREAM. No other playback mode is defined.
 */
package com.dorvanor.cheb.mami;

public enum PlaybackMode {
    STREAM
}
