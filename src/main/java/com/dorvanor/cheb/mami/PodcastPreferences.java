/*
 * Answers the screens' playback-mode query; the mode is fixed, so the context is never consulted.
 */
package com.dorvanor.cheb.mami;

import android.content.Context;

/**
 * Playback settings the screens read in onStart.
 */
final class PodcastPreferences {
    /**
     * Tracks are streamed; the app offers no other mode.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
