/*
 * Runs the shared fixture's setup against screen 106395 and adds tests that only this screen
 * needs. Row 3 is a stream whose track-info dialog shows a status page when the fixture's server
 * answers and only the stream's own details when it does not. The station list is fetched and
 * expanded on the first opening, then saved to a file that later openings load. A device rotation
 * while a track-info lookup is still pending makes the screen fetch it again.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What only screen 106395 has: its expandable station list and its stream (see the fixture).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio106395Test extends Audio106387And106395And106396Fixture
{
    public Audio106395Test()
    {
        super("106395");
    }

    @Test
    public void streamInfoShowsTheStatusPageOrOnlyTheStreamWithoutAServer()
    {
        open();
        // Row 3 holds the stream; the title joins the stream name and the current song.
        AlertDialog info = trackInfo(3);
        assertEquals("Local stream\n\nSong Title", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        close();

        // Without a server the dialog shows the stream's own details; the list comes from the file.
        server.stop(0);
        server = null;
        open();
        info = trackInfo(3);
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(item(3).getDescription(), text(info, R.id.description_text));
    }

    @Test
    public void firstOpeningExpandsAndSavesLaterOnesLoadAndRefreshExpandsAgain()
    {
        open();
        // One fetch on the first opening, which adds the station at row 4.
        assertEquals(1, listFetches.get());
        assertEquals("Station One", item(4).getTitle());
        assertTrue(app.getFileStreamPath("Audio106395_playlist.json").exists());
        close();

        open();
        // The count stays at 1 because this opening loads the saved file instead of fetching.
        assertEquals(1, listFetches.get());
        assertEquals(5, screen.getListView().getCount());
        assertEquals("Station One", item(4).getTitle());

        // Refresh fetches the list again but still ends with five rows.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle();
        assertEquals(2, listFetches.get());
        assertEquals(5, screen.getListView().getCount());
    }

    @Test
    public void turningTheDeviceWhileTrackInfoIsFetchedFetchesItAgain()
    {
        open();
        // The first lookup never ends: its progress dialog still shows when the device turns.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        longPress(0, R.string.audio_context_menu_track_info);
        // Restores inline execution so the lookup after the rotation does run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = controller.recreate().get();
        // Android shows the saved dialog again before the list has loaded; Robolectric keeps
        // managed dialogs out of the saved state, so the test shows it.
        screen.showDialog(3);
        settle();
        // The dialog shown again after the rotation carries row 0's title, which proves the lookup
        // was made again.
        assertEquals(item(0).getTitle(), text(ShadowAlertDialog.getLatestAlertDialog(), R.id.title_text));
    }
}
