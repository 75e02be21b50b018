/*
 * Runs every test once for each screen number, using the fixture's helpers to drive the screen as
 * a user would and then checking AudioService state, views, toasts, menus and started intents. Row
 * 0 is Tone A, row 1 Tone C sharp, row 2 Tone E; for 106395 the extra rows after them and the
 * refresh item are the only branches. Tests that close and reopen rely on the one AudioService per
 * test keeping its playlist, track, position and modes between screens. Tests that reach another
 * screen keep the old controller and restart it, so the restart lifecycle is exercised as well as
 * fresh creation.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.internal.view.menu.SubMenuBuilder;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 106387, 106395 and 106396 as a user meets them (see the fixture); 106395's own paths
 * are in Audio106395Test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio106387And106395And106396Test extends Audio106387And106395And106396Fixture
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // One parameter per screen; the name pattern puts the number in each test's name.
        return Arrays.asList(new Object[][] { { "106387" }, { "106395" }, { "106396" } });
    }

    public Audio106387And106395And106396Test(String number)
    {
        super(number);
    }

    @Test
    public void listsItsTracksAndPlaysThemFromTheListAndTheControls()
    {
        open();
        ListView list = screen.getListView();
        // 106395 adds its stream and the station of its list to the three tones.
        assertEquals(expandable ? 5 : 3, list.getCount());
        assertEquals("Tone A", item(0).getTitle());
        // First opening with an idle service: track 0 plays by itself.
        assertPlaying("Tone A");

        // Clicking a row plays it directly, and settle delivers the command.
        list.performItemClick(null, 1, 1);
        settle();
        assertPlaying("Tone C sharp");
        assertEquals("Tone C sharp", text(R.id.track_title));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed time blinks instead of counting.
        assertBlinks();
        click(R.id.play);
        assertPlaying("Tone C sharp");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertPlaying("Tone E");
        click(R.id.prev);
        assertPlaying("Tone C sharp");

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag would be; with the 10000 ms duration, 5000 shows as
        // "0:05".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        // Gives the seek and the time label update 50 ms to run.
        idle(50);
        assertTrue(service.getCurrentPosition() >= 5000);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void openingPlaysTrackZeroUnlessTheServiceHoldsThePlaylist()
    {
        open();
        // A single PLAY with index 0 came from opening against an idle service.
        assertEquals(Arrays.asList(0), plays);
        // Stopping leaves this playlist and track in the service, which the reopen below depends
        // on.
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        close();

        // The idle service holds this playlist: reopening does not start it again.
        plays.clear();
        open();
        // No PLAY at all, not even track 0.
        assertEquals(Arrays.asList(), plays);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void reopeningKeepsThePlaybackAndBlinksWhilePaused()
    {
        open();
        // Row 2 is Tone E, the track checked after reopening.
        screen.getListView().performItemClick(null, 2, 2);
        settle();
        click(R.id.pause);
        close();

        open();
        // Nothing restarted: the service is still paused on the chosen track of this playlist.
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals("Tone E", service.getCurrentItem().getTitle());
        // The list is filled although no play command was sent on reopening.
        assertTrue(((PlaylistAdapter) screen.getListAdapter()).getCount() > 0);
        assertBlinks();
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossReopening()
    {
        open();
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        // The first click on the repeat box from off gives repeat-one; ALL comes only from the
        // menu.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);
        close();

        open();
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);
        MenuBuilder menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
        // From ALL, one click on the box turns repeat off.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Shuffle turned off from the menu, so the box click after it must turn it back on, as a
        // toggle.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertFalse(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTrackInfoSetsSoundsAndShares() throws Exception
    {
        open();
        // The asset is opened here only to get its offset; with the fixture's transform the source
        // key is the offset alone, so metadata added for it matches the descriptor the screen
        // opens itself.
        AssetFileDescriptor asset = app.getAssets().openFd(folder() + "/" + item(0).getUri());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // Closing is harmless because the registered key is the offset text, not this descriptor.
        asset.close();
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Tuner", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        // No year metadata was added, so the year row is hidden rather than empty.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(item(0).getDescription(), text(info, R.id.description_text));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(info.isShowing());
        // The screen clears its own flag on dismissal, which the dialog-restore path reads.
        assertFalse((Boolean) field("showingTrackInfo"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        int[] choices = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        // Each choice starts SetRingtoneService with the item, folder and type; settle leaves it
        // as the first entry in others.
        for (int i = 0; i < 3; i++)
        {
            others.clear();
            longPress(1, choices[i]);
            Intent set = others.get(0);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals("Tone C sharp", ((AudioItem) set.getParcelableExtra(
                    "com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM")).getTitle());
            assertEquals(folder(), set.getStringExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[i], set.getIntExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", -1));
        }
        if (expandable)
        {
            others.clear();
            // Row 3 of 106395 is one of its live entries: no service starts, and a toast names the
            // refused sound type.
            longPress(3, R.string.audio_context_menu_alarm_sound);
            assertTrue(others.isEmpty());
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }

        // Sharing from the context menu starts an ACTION_SEND activity directly, with no chooser.
        longPress(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone E"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsShareStopGoToCurrentAboutAndUp()
    {
        open();
        screen.getListView().performItemClick(null, 0, 0);
        settle();
        // A single resolvable text/plain sender gives the ShareActionProvider exactly one choice
        // to list.
        Intent target = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Send";
        messenger.activityInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(target, messenger);
        MenuBuilder menu = optionsMenu();
        // Refresh appears only on 106395.
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
        MenuItemImpl shareItem = (MenuItemImpl) menu.findItem(R.id.share);
        ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
        // The submenu is built by hand and prepared as the action bar would do when it expands the
        // share item.
        SubMenuBuilder choices = new SubMenuBuilder(screen, menu, shareItem);
        provider.onPrepareSubMenu(choices);
        provider.onMenuItemClick(choices.getItem(0));
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.messenger.Send", shared.getComponent().getClassName());
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), shared.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The stopped service still holds this playlist and its track: that row is selected.
        screen.getListView().setSelection(2);
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        idle(0);
        // Goto selected the stopped track's row 0 over the selection at row 2, without a toast.
        assertEquals(0, screen.getListView().getSelectedItemPosition());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A track of another screen played meanwhile: this screen has no current track.
        ActivityController<? extends SherlockListActivity> back = controller;
        back.pause().stop();
        // Opens a different screen: 106387 goes to 106396, the other two go to 106387.
        open(number.equals("106387") ? "106396" : "106387");
        screen.getListView().performItemClick(null, 1, 1);
        settle();
        close();
        // The kept instance goes through restart, start and resume, so it updates from onRestart
        // instead of being created again.
        screen = back.restart().start().resume().get();
        settle();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(screen.getString(R.string.about_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        // Up returns to the Dashboard with CLEAR_TOP set, rather than starting one more on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void turningTheDeviceKeepsTheTrackInfoAndRunsTheCacheTask()
    {
        open();
        screen.getListView().performItemClick(null, 2, 2);
        settle();
        AlertDialog info = trackInfo(2);
        assertEquals("Tone E", text(info, R.id.title_text));
        // recreate destroys the activity and builds a new one from its saved state, so the screen
        // reference must be fetched again.
        controller.recreate();
        screen = controller.get();
        settle();
        // The dialog shown by the new instance is restored from the saved state, not the one shown
        // before.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Tone E", text(restored, R.id.title_text));
        assertEquals(item(2).getDescription(), text(restored, R.id.description_text));
        // The new screen is bound to the same cache instance; 106396 keeps it in a field with a
        // different name.
        assertSame(cache, field(number.equals("106396") ? "cacheService" : "audioCacheService"));
        // The cache task of the new screen marks the playing track in the cache.
        assertEquals(CacheState.PLAYING, cache.getState(item(2).getUri()));
    }

    @Test
    public void aCacheBroadcastBringsTheCacheStatesInLine()
    {
        open();
        // Setting the state broadcasts the change; the screen's receiver runs its cache task.
        cache.setState(item(1).getUri(), CacheState.PLAYING);
        settle();
        // Row 1 is not the track playing (row 0 is), so once the cache task runs it is set back to
        // STOPPED.
        assertEquals(CacheState.STOPPED, cache.getState(item(1).getUri()));
    }
}
