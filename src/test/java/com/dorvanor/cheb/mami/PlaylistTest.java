/*
 * Checks how Playlist moves its index under each RepeatMode and NextReason, its shuffle order, and
 * Playlist.isExpandable over the screens' resource arrays. The helpers playlist, next and previous
 * build a playlist of asset tones and set the current index before each single move. That way
 * every assertion starts from a known position and doesn't depend on the one before it. walk
 * replays a whole pass of completed moves from -1, which exposes the order a playlist plays in and
 * checks that it ends at -1. Robolectric supplies the Context and resources for the expandability
 * check.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules playback rests on: moving next and previous under each repeat mode, the
 * shuffle order, and which screens' track lists are expandable.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Builds a playlist of asset items named tone0.wav upward, using the id for both of the first
     * two constructor arguments. Two playlists made with the same id and count therefore accept
     * each other's shuffle order.
     */
    private static Playlist playlist(String id, int tracks)
    {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks; i++)
        {
            items.add(new AudioItem("tone" + i + ".wav", "Tone " + i, "", TrackType.ASSET));
        }
        return new Playlist(id, id, "", PlaylistLoadMode.AUTOMATIC, items);
    }

    /**
     * Sets the start index first, so the result depends only on from, reason and the repeat mode.
     * It returns the index after exactly one move.
     */
    private static int next(Playlist p, int from, NextReason reason)
    {
        p.setCurrentIndex(from);
        p.moveToNext(reason);
        return p.getCurrentIndex();
    }

    private static int previous(Playlist p, int from)
    {
        p.setCurrentIndex(from);
        p.moveToPrevious();
        return p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtBothEnds()
    {
        Playlist p = playlist("a", 3);
        p.setRepeatMode(RepeatMode.OFF);
        // With repeat off, the first move from -1 lands on 0. A manual next at the last track
        // stays there, while a completed track at the end stops playback with -1. Previous at 0
        // stays at 0.
        assertEquals(0, next(p, -1, NextReason.MANUAL));
        assertEquals(2, next(p, 1, NextReason.COMPLETED));
        assertEquals(2, next(p, 2, NextReason.MANUAL));
        assertEquals(-1, next(p, 2, NextReason.COMPLETED));
        assertEquals(0, previous(p, 0));
        assertEquals(1, previous(p, 2));

        // ONE_TRACK repeats only when a track completes, so 1 stays 1. A manual next still
        // advances, and at the end it stays at 2 as with OFF.
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        assertEquals(1, next(p, 1, NextReason.COMPLETED));
        assertEquals(2, next(p, 1, NextReason.MANUAL));
        assertEquals(2, next(p, 2, NextReason.MANUAL));
        assertEquals(0, previous(p, 0));

        // ALL_TRACKS wraps both ways: next from 2 goes to 0 for either reason, and previous from 0
        // goes to 2.
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertEquals(0, next(p, 2, NextReason.MANUAL));
        assertEquals(0, next(p, 2, NextReason.COMPLETED));
        assertEquals(2, previous(p, 0));
    }

    /**
     * Starts from -1 and makes size() completed moves, recording each index, so 12 tracks give a
     * list of 12 entries in play order. One more move must then give -1.
     */
    private static List<Integer> walk(Playlist p)
    {
        List<Integer> seen = new ArrayList<Integer>();
        p.setCurrentIndex(-1);
        for (int i = 0; i < p.size(); i++)
        {
            p.moveToNext(NextReason.COMPLETED);
            seen.add(p.getCurrentIndex());
        }
        p.moveToNext(NextReason.COMPLETED);
        assertEquals("the order ends after the last track", -1, p.getCurrentIndex());
        return seen;
    }

    @Test
    public void shuffleOrderCoversEveryTrackOnceAndIsCopiedToTheSamePlaylist()
    {
        Playlist local = playlist("a", 12);
        local.setPlayOrder(PlayOrder.SHUFFLE);
        local.shuffle();
        List<Integer> order = walk(local);
        // Twelve distinct values from twelve moves means each track was played exactly once.
        Set<Integer> distinct = new HashSet<Integer>(order);
        assertEquals(12, distinct.size());
        assertTrue(distinct.contains(0) && distinct.contains(11));

        // A second playlist with the same id and size takes the local order through
        // copyShuffleOrder, and a full walk must then visit the tracks identically.
        Playlist service = playlist("a", 12);
        service.setPlayOrder(PlayOrder.SHUFFLE);
        assertTrue(service.copyShuffleOrder(local));
        assertEquals(order, walk(service));

        // Another playlist, or the same one with another track count, keeps its own order.
        assertFalse(playlist("b", 12).copyShuffleOrder(local));
        assertFalse(playlist("a", 11).copyShuffleOrder(local));

        // Switching back to SEQUENTIAL makes next follow index order again, even though a shuffle
        // order exists.
        local.setPlayOrder(PlayOrder.SEQUENTIAL);
        assertEquals(1, next(local, 0, NextReason.MANUAL));
    }

    @Test
    public void onlyTheScreensWithAPlaylistEntryAreExpandable()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Every screen number is checked, and only the two named in expected may report
        // expandable.
        String[] screens = {"106381", "106382", "106383", "106384", "106385", "106386", "106387",
                "106388", "106394", "106395", "106396", "106398"};
        for (String screen : screens)
        {
            // getIdentifier returns 0 for an array that doesn't exist, so a screen lacking either
            // array hands 0 to isExpandable.
            int types = context.getResources().getIdentifier("Audio" + screen + "_track_types",
                    "array", context.getPackageName());
            int files = context.getResources().getIdentifier("Audio" + screen + "_track_files",
                    "array", context.getPackageName());
            boolean expected = screen.equals("106381") || screen.equals("106395");
            assertEquals(screen, expected, Playlist.isExpandable(context, types, files));
        }
    }
}
