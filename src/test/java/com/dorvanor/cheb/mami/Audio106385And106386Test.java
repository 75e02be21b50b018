/*
 * Runs two screens, one per parameter, through their user actions from the Dashboard onward:
 * playback from the list and the controls, modes kept across reopening, context-menu track info,
 * sounds and sharing, the options menu, and recreation. Each test opens a screen from a fresh
 * Dashboard click. It passes every AudioService start the screen records into one real service,
 * then advances the paused main looper. Because the service and cache outlive each opening, a
 * reopened or different screen sees the state the previous one left. Screen internals the UI does
 * not expose are read or set directly on the screen's fields.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.internal.view.menu.SubMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 106385 and 106386 as a user meets them: opened from the Dashboard with the real
 * AudioService and AudioCacheService bound, the transport intents they start handed to the
 * service. Every media source plays for ten seconds; background tasks run on the calling thread.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio106385And106386Test
{
    /**
     * One run per screen number. The number selects the Dashboard title, the activity, the asset
     * folder and the resource arrays.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { "106385" }, { "106386" } });
    }

    private final String number;
    /**
     * The shadow of this application records started activities and services without running them.
     * The helpers drain those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The track index of every play command the screens sent AudioService. */
    private final List<Integer> plays = new ArrayList<Integer>();
    /**
     * The single service instance for the test. Bindings return its binder, and deliver() hands it
     * every start, so both paths reach the same state.
     */
    private AudioService service;
    private AudioCacheService cache;
    /**
     * Holds the latest opening. Tests destroy or recreate through it, and open() overwrites it.
     */
    private ActivityController<? extends SherlockListActivity> controller;
    private SherlockListActivity screen;

    public Audio106385And106386Test(String number)
    {
        this.number = number;
    }

    @Before
    public void bindTheRealServices()
    {
        // Background tasks run inline, so a lookup result is already posted when a context-menu
        // choice returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source is ten seconds long and takes 100 ms to prepare, which the 200 ms in
        // deliver() covers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // An asset source is known by its offset in the package, whoever opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screen's AudioService connection receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // The cache binding is matched on intent and component, handing over the binder of the
        // instance compared with assertSame.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void resetSources()
    {
        // Clears the transform installed in setup before the next run.
        DataSource.reset();
    }

    @Test
    public void listsItsTracksAndPlaysThemFromTheListAndTheControls()
    {
        open();
        ListView list = screen.getListView();
        assertEquals(3, list.getCount());
        assertEquals("Tone A", ((AudioItem) list.getItemAtPosition(0)).getTitle());
        // First opening with an idle service: track 0 plays by itself.
        deliver();
        assertPlaying("Tone A");
        assertSame(cache, field("audioCacheService"));

        list.performItemClick(null, 1, 1);
        deliver();
        assertPlaying("Tone C sharp");
        assertEquals("Tone C sharp", text(R.id.track_title));

        // click() also delivers, so the pause command reaches the service before the state is
        // checked.
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the time view should toggle visibility on a timer.
        assertBlinks();
        click(R.id.play);
        assertPlaying("Tone C sharp");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next from row 1 gives row 2, and Prev returns to row 1; shuffle is still off at this
        // point.
        click(R.id.next);
        assertPlaying("Tone E");
        click(R.id.prev);
        assertPlaying("Tone C sharp");

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user drag to 5000 ms seeks the service; 50 ms later the display reads "0:05".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        idle(50);
        assertTrue(service.getCurrentPosition() >= 5000);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void openingPlaysTrackZeroUnlessTheServiceHoldsThePlaylist()
    {
        open();
        deliver();
        // Exactly one play command, for index 0.
        assertEquals(Arrays.asList(0), plays);
        // Stop goes through the options menu; the stop intent still has to be delivered.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        controller.pause().stop().destroy();

        // The idle service holds this playlist: reopening does not start it again.
        plays.clear();
        open();
        deliver();
        // The service already holds this playlist, so the second opening sends no play command at
        // all.
        assertEquals(Arrays.asList(), plays);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void reopeningKeepsThePlaybackAndBlinksWhilePaused()
    {
        open();
        deliver();
        // Row 2 is chosen and then paused, so the reopening can show that neither the track nor
        // the state was reset.
        screen.getListView().performItemClick(null, 2, 2);
        deliver();
        click(R.id.pause);
        controller.pause().stop().destroy();

        open();
        deliver();
        // Nothing restarted: the service still holds this playlist, paused on the chosen track.
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals("Tone E", service.getCurrentItem().getTitle());
        assertBlinks();
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossReopening()
    {
        open();
        deliver();
        click(R.id.indicator_shuffle_box);
        // The shuffle box toggles shuffle and shows a toast naming the new mode.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        // From repeat off, the repeat box goes to repeating one track, shown by the repeat-one
        // indicator.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one);
        // Choosing repeat-all from the menu sets the service's repeat mode directly.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);
        controller.pause().stop().destroy();

        // No deliver() after reopening; the indicators and the menu checks are read straight from
        // the service's kept modes.
        open();
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);
        // A menu built and prepared by hand, so its checked items reflect the screen's current
        // state.
        MenuBuilder menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
        // The boxes go on from the kept modes.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Shuffle is first turned off through the menu, so the box press turns it on again and
        // shows the on toast.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTrackInfoSetsSoundsAndShares() throws Exception
    {
        open();
        // Opens row 0's asset just as the screen will. The offset-keyed transform lets the artist
        // and year added here reach the screen's retriever.
        AssetFileDescriptor asset = app.getAssets().openFd(folder() + "/" + item(0).getUri());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        asset.close();
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Tuner", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        // No album was registered, so the album view is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(item(0).getDescription(), text(info, R.id.description_text));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(info.isShowing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The two arrays run in parallel: choosing choices[i] should start SetRingtoneService with
        // types[i].
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        int[] choices = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        // Clears the starts left by opening, so the next recorded service start is the one the
        // menu choice causes.
        shadowOf(app).clearStartedServices();
        for (int i = 0; i < 3; i++)
        {
            longPress(1, choices[i]);
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            // The intent carries the long-pressed item (row 1), the asset folder and the sound
            // type as extras.
            assertEquals("Tone C sharp", ((AudioItem) set.getParcelableExtra(
                    "com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM")).getTitle());
            assertEquals(folder(), set.getStringExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[i], set.getIntExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", -1));
        }

        longPress(2, R.string.audio_context_menu_share);
        // Share starts an ACTION_SEND activity whose text names the long-pressed track.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone E"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTitleOnly()
    {
        open();
        // Builds a playlist from the screen's own track arrays but under a folder that does not
        // exist, so opening a track's asset fails.
        Playlist broken = new PlaylistExpander(screen).setFolder("Audio" + number + "/missing")
                .setTracks(screen, array("files"), array("titles"), array("descriptions"), array("types"))
                .build();
        // The playlist field is set directly on the concrete screen class, since the two screens
        // are separate types.
        if (screen instanceof Audio106385)
            ((Audio106385) screen).playlist = broken;
        else
            ((Audio106386) screen).playlist = broken;
        AlertDialog info = trackInfo(1);
        assertEquals("Tone C sharp", text(info, R.id.title_text));
        // With no metadata read, the artist is hidden, and only the title and the description from
        // the arrays show.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(item(1).getDescription(), text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheLookupShowsNoTrackInfo()
    {
        open();
        longPress(0, R.string.audio_context_menu_track_info);
        // The lookup has run; its result waits on the main thread when the user cancels.
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The pending-item field has a different name on each screen; either way it must be
        // cleared by the cancel.
        assertNull(field(number.equals("106385") ? "pendingTrackItem" : "gettingTrackItem"));
        assertFalse((Boolean) field("showingTrackInfo"));
    }

    @Test
    public void optionsShareStopGoToCurrentAboutAndUp()
    {
        open();
        deliver();
        // Registers one activity for ACTION_SEND of text/plain, so the share provider's submenu
        // has exactly one entry, at index 0.
        Intent target = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Send";
        messenger.activityInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(target, messenger);
        MenuBuilder menu = optionsMenu();
        MenuItemImpl shareItem = (MenuItemImpl) menu.findItem(R.id.share);
        ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
        // The provider fills a submenu built by the test. Clicking its first entry starts the
        // share aimed at the registered activity.
        SubMenuBuilder choices = new SubMenuBuilder(screen, menu, shareItem);
        provider.onPrepareSubMenu(choices);
        provider.onMenuItemClick(choices.getItem(0));
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.messenger.Send", shared.getComponent().getClassName());
        // Row 0 is playing, so the shared text names Tone A.
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), shared.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The stopped service still holds this playlist and its track: that row is selected.
        screen.getListView().setSelection(2);
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        idle(0);
        assertEquals(0, screen.getListView().getSelectedItemPosition());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A track of the other screen played meanwhile: this screen has no current track.
        ActivityController<? extends SherlockListActivity> back = controller;
        // This screen is stopped, not destroyed, so it can be brought back through the same
        // controller.
        back.pause().stop();
        // Opens the other screen, which plays its own row 1, so the service no longer holds this
        // screen's playlist.
        open(number.equals("106385") ? "106386" : "106385");
        screen.getListView().performItemClick(null, 1, 1);
        deliver();
        controller.pause().stop().destroy();
        // Restarting the kept screen makes it the current one again for the helpers.
        screen = back.restart().start().resume().get();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // The service's current track belongs to the other playlist, so the menu item only shows
        // the no-current-track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(screen.getString(R.string.about_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        // Up starts the Dashboard with CLEAR_TOP set.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void turningTheDeviceKeepsTheTrackInfoAndTheCacheBinding()
    {
        open();
        AlertDialog info = trackInfo(2);
        assertEquals("Tone E", text(info, R.id.title_text));
        // Recreation destroys the activity and builds a new one through the same controller, so
        // the field must be read again.
        controller.recreate();
        screen = controller.get();
        idle(0);
        // The restored dialog is looked up anew; the earlier reference belongs to the destroyed
        // activity.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Tone E", text(restored, R.id.title_text));
        assertEquals(item(2).getDescription(), text(restored, R.id.description_text));
        // After recreation the new screen is bound to the same cache instance.
        assertSame(cache, field("audioCacheService"));
        // 106386's cache receiver runs the cache task on a cache broadcast (106385's has no call).
        if (number.equals("106386"))
        {
            // Marks row 1 as playing in the cache, then sends the deleted broadcast. With tasks
            // running inline, the cache task should leave it STOPPED.
            cache.setState(item(1).getUri(), CacheState.PLAYING);
            app.sendBroadcast(new Intent("com.dorvanor.cheb.mami.AudioCache.broadcast.DELETED"));
            idle(0);
            assertEquals(CacheState.STOPPED, cache.getState(item(1).getUri()));
        }
    }

    /**
     * Opens the screen as the Dashboard does, by choosing its title.
     */
    private void open()
    {
        // Opens this run's own screen; the overload can open the other one.
        open(number);
    }

    private void open(String number)
    {
        // A new Dashboard each time. If no title matches, next is null and building the activity
        // fails.
        ListView titles = Robolectric.buildActivity(Dashboard.class).setup().get().getListView();
        for (int i = 0; i < titles.getCount(); i++)
        {
            if (("Playlist " + number).equals(titles.getItemAtPosition(i)))
                titles.performItemClick(null, i, i);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        try
        {
            // The class is resolved from the recorded intent, and the activity is built with that
            // intent, so it gets the Dashboard's extras.
            controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(SherlockListActivity.class), next);
        } catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        screen = controller.setup().get();
        // Runs posted work such as the service and cache connection callbacks.
        idle(0);
    }

    /**
     * Hands what the screen started to AudioService, and lets the player prepare.
     */
    private void deliver()
    {
        // Drains every recorded service start in order and hands only AudioService starts to the
        // service. A play command without an index is recorded as -1.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService())
        {
            if (AudioService.class.getName().equals(started.getComponent().getClassName()))
            {
                if ("com.dorvanor.cheb.mami.audio.action.PLAY".equals(started.getAction()))
                    plays.add(started.getIntExtra("com.dorvanor.cheb.mami.extra.TRACK_INDEX", -1));
                service.onStartCommand(started, 0, 1);
            }
        }
        // 200 ms covers the 100 ms preparation delay, so a started track reaches Playing.
        idle(200);
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        // Every click is followed by delivery, so any command the click starts takes effect before
        // the caller checks state.
        deliver();
    }

    private void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertPlaying(String title)
    {
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    private void assertBlinks()
    {
        View time = screen.findViewById(R.id.time_current);
        // Two samples 500 ms apart must differ if the view is toggling on a timer while paused.
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());
    }

    private void assertIndicator(int id, int drawable)
    {
        ImageView indicator = (ImageView) screen.findViewById(id);
        // Compares the resource the current drawable was created from, not its pixels.
        assertEquals(drawable, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    private MenuBuilder optionsMenu()
    {
        // A fresh MenuBuilder passed through both callbacks, as the action bar would, so checked
        // states reflect the prepare step.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Long-presses a row and chooses from the context menu as the user would.
     */
    private void longPress(int row, int choice)
    {
        ListView list = screen.getListView();
        // The context menu appears as an alert dialog list. The first entry whose title matches
        // the string is clicked and the looper is run. If none matches, the test fails, naming the
        // choice.
        list.showContextMenuForChild(list.getChildAt(row));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(choice)))
            {
                items.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        fail("no " + screen.getString(choice));
    }

    private AlertDialog trackInfo(int row)
    {
        longPress(row, R.string.audio_context_menu_track_info);
        // With tasks inline, choosing track info has already shown the info dialog, which is the
        // latest alert dialog.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private AudioItem item(int row)
    {
        return (AudioItem) screen.getListView().getItemAtPosition(row);
    }

    private String folder()
    {
        // For 106385 this gives "Audio106385/playlist_556650_532887_106385", the same path the
        // screen's items are relative to.
        return "Audio" + number + "/playlist_556650_532887_" + number;
    }

    private int array(String part)
    {
        // Looks up an array such as "Audio106385_track_files" by name; getIdentifier returns 0
        // when no such resource exists.
        return screen.getResources().getIdentifier("Audio" + number + "_track_" + part, "array",
                screen.getPackageName());
    }

    private Object field(String name)
    {
        try
        {
            // Reads a field declared on the screen's own class by name, wrapping lookup failures
            // in AssertionError.
            return screen.getClass().getDeclaredField(name).get(screen);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // Also asserts the view is visible, so hidden views are checked by their visibility
        // directly instead.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
