/*
 * Holds its own copy of a screen's tracks together with a mutable cursor, play order, repeat mode
 * and last reported playback state, and moves the cursor through the tracks. The order array maps
 * play positions to track indices. position and at convert between the two, and moveToPrevious and
 * moveToNext step by position and then map back to an index. Identity for syncing with the service
 * goes by id, so a reloaded copy counts as the same playlist, while isIdenticalTo tests the
 * instance.
 */
package com.dorvanor.cheb.mami;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its cursor (the current index, -1 for none), its play order and
 * repeat mode, and the playback state the service last reported. In SHUFFLE order next and
 * previous follow the shuffle order, a permutation of all indices.
 */
public final class Playlist {
    private final String id;
    private final String folder;
    private final String activityClassName;
    private final PlaylistLoadMode loadMode;
    private final List<AudioItem> items;
    /**
     * Starts as the identity 0..n-1. In SHUFFLE order, position p plays index order[p].
     */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex stores any value without a range check, and
     * getCurrentItem then yields null.
     */
    private int currentIndex = -1;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;

    Playlist(String id, String folder, String activityClassName, PlaylistLoadMode loadMode,
            List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.activityClassName = activityClassName;
        this.loadMode = loadMode;
        // Copied, so later changes to the caller's list do not reach this playlist.
        this.items = new ArrayList<AudioItem>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Runs before a screen compares its playlist with the service's. There is nothing to prepare.
     */
    static void prepareComparison() {
    }

    /**
     * True when any entry of the types array is a playlist to expand.
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        // files only bounds the loop, so an entry counts only when both arrays have it. Example: 3
        // types and 2 files check just the first 2 types.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromString(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    String getId() {
        return id;
    }

    String getFolder() {
        return folder;
    }

    String getActivityClassName() {
        return activityClassName;
    }

    PlaylistLoadMode getLoadMode() {
        return loadMode;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an invalid index.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        // An invalid index gives an empty string rather than null.
        return isValidIndex(index) ? items.get(index).getUri() : "";
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match in index order, or -1.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first exact URI match, or -1.
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    PlayOrder getPlayOrder() {
        return playOrder;
    }

    void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * Same playlist: the same id (a reloaded or expanded copy counts).
     */
    boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The same instance.
     */
    boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    /**
     * On service connect: the service's playlist replaces ours when it is the same playlist held
     * in another object.
     */
    boolean shouldReplaceWith(Playlist service) {
        // Example: when the service holds this very object the result is false, so nothing is
        // swapped.
        return service != this && isSameAs(service);
    }

    /**
     * Makes a new random order.
     */
    void shuffle() {
        // Holds the indices 0..n-1 for Collections.shuffle to permute.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // Writing the result into the existing array keeps any reference taken from getOrder in
        // step.
        Collections.shuffle(shuffled);
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Takes the shuffle order of source when it is the same playlist with as many tracks; false
     * (and nothing changed) otherwise.
     */
    boolean copyShuffleOrder(Playlist source) {
        if (!isSameAs(source) || source.order.length != order.length) {
            return false;
        }
        // Cloned, so each playlist can later reshuffle without changing the other.
        order = source.order.clone();
        return true;
    }

    /**
     * Returns the live array, not a copy.
     */
    int[] getOrder() {
        return order;
    }

    /**
     * Takes the order saved with the same tracks.
     */
    void setOrder(int[] saved) {
        // Kept by reference with no checks. saved must be a permutation of 0..size()-1, or at and
        // position misbehave.
        order = saved;
    }

    /**
     * Maps a track index to its place in the play order, or -1 when it has none. In SHUFFLE this
     * is a linear search. Example: order {2,0,1} puts index 0 at position 1.
     */
    private int position(int index) {
        if (playOrder == PlayOrder.SHUFFLE) {
            for (int p = 0; p < order.length; p++) {
                if (order[p] == index) {
                    return p;
                }
            }
            return -1;
        }
        return isValidIndex(index) ? index : -1;
    }

    /**
     * The inverse of position. The position must be in range, since order[position] is read
     * unchecked.
     */
    private int at(int position) {
        return playOrder == PlayOrder.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves the cursor to the previous track in the play order. From the first it wraps to the
     * last under ALL_TRACKS and stays otherwise; with no current track it goes to the first.
     */
    void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // Example: SEQUENTIAL with 3 tracks and the cursor on 0 gives p 0. Under OFF the cursor
        // stays at 0, and under ALL_TRACKS p becomes 2, so the cursor moves to index 2.
        int p = position(currentIndex);
        if (p < 0) {
            p = 0;
        } else if (p > 0) {
            p--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            p = items.size() - 1;
        }
        currentIndex = at(p);
    }

    /**
     * Moves the cursor to the next track in the play order. A COMPLETED track is repeated under
     * ONE_TRACK. After the last track it wraps to the first under ALL_TRACKS; otherwise a MANUAL
     * move stays on the last and a COMPLETED one leaves no current track (-1).
     */
    void moveToNext(NextReason reason) {
        if (items.isEmpty()) {
            return;
        }
        int p = position(currentIndex);
        // No current track, or one the order lacks, starts at the first position in play order,
        // for either reason.
        if (p < 0) {
            currentIndex = at(0);
        } else if (reason == NextReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // the same track again
        } else if (p < items.size() - 1) {
            // Example: SHUFFLE with order {2,0,1} and the cursor on index 2 (position 0) moves to
            // index 0.
            currentIndex = at(p + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = at(0);
        } else if (reason == NextReason.COMPLETED) {
            currentIndex = -1;
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    List<AudioItem> getItems() {
        return items;
    }
}
