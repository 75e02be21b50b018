/*
 * Immutable holder for the seven values of one stream status, six counters and the current song
 * title, read through plain getters.
 */
package com.dorvanor.cheb.mami;

/**
 * A SHOUTcast stream status, as its 7.html page gives it.
 */
public final class AudioResult {
    /**
     * All counters are zero and the title is empty. Because empty() hands back this one object, a
     * parsed result with the same values is still told apart by reference.
     */
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    /**
     * Kept as the raw int that was parsed; this class gives it no meaning.
     */
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * The arguments follow the order of the 7.html fields.
     */
    AudioResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        // No field is checked or clamped; every value is stored exactly as passed in.
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same instance: callers compare with it by reference.
     */
    static AudioResult empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getStreamStatus() {
        return streamStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
