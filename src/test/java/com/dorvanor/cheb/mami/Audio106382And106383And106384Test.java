/*
 * Drives three screens, one per parameter, along the same user path. Each test opens its screen by
 * clicking the screen's title on a freshly set-up Dashboard. It then feeds the intents the screen
 * starts into a real AudioService and advances the paused main looper, so that playback, progress
 * updates and dialogs take place. One service and one cache instance serve every screen opened
 * within a test, so a second opening sees whatever playback state the first one left. Where the
 * screen exposes no view for a value, its private fields and one private method are reached by
 * reflection.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 106382, 106383 and 106384, written from their templates, as a user meets them: opened
 * from the Dashboard with the real AudioService and AudioCacheService bound, a track played and
 * looked up through each screen's own helpers. Every media source plays for ten seconds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio106382And106383And106384Test
{
    /**
     * Each row becomes one run of every test, named by its number. The number selects the
     * Dashboard title, the expected activity class and the asset folder.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { "106382" }, { "106383" }, { "106384" } });
    }

    private final String number;
    /**
     * The shadow of this application records the activities and services that are started without
     * running them. open() and deliver() drain those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The track index of every play command the screen sent AudioService. */
    private final List<Integer> plays = new ArrayList<Integer>();
    /**
     * Created once per test and never started through an intent. Both the bind result and
     * deliver() point at this one instance, so bound calls and start commands change the same
     * state.
     */
    private AudioService service;
    private AudioCacheService cache;
    /**
     * Replaced by every call to open(); all helpers read whichever screen was opened last.
     */
    private SherlockListActivity screen;

    public Audio106382And106383And106384Test(String number)
    {
        this.number = number;
    }

    @Before
    public void bindTheRealServices()
    {
        // Runs AsyncTask work inline on the calling thread, so loadTask can already be FINISHED
        // when deliver() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports a duration of 10000 ms and a preparation delay of 100 ms. The 200
        // ms that deliver() waits is enough for a track to finish preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Keys an asset source by its start offset alone. Metadata the test registers on a
        // descriptor it opens itself then matches the separate descriptor the screen opens for the
        // same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioService hands the screen this service's own binder, so its connection
        // talks to the instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // The cache binding is matched on both the intent and the component. The screen then
        // receives the binder of the cache instance that assertSame compares against.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void resetSources()
    {
        // Clears the descriptor transform set in setup, so it does not carry over into the next
        // run.
        DataSource.reset();
    }

    @Test
    public void opensFromTheDashboardPlaysATrackAndShowsItsInfo() throws Exception
    {
        open();
        ListView list = screen.getListView();
        // The playlist has three rows; the test uses indices 0 to 2.
        assertEquals(3, list.getCount());
        // The service connection plays track 0 on the first opening and starts the cache task.
        deliver();
        assertPlaying("Tone A");
        assertSame(cache, field("cacheService"));
        assertEquals(AsyncTask.Status.FINISHED, ((AsyncTask<?, ?, ?>) field("loadTask")).getStatus());

        // The row click only records a play intent. deliver() is what hands it to the service.
        list.performItemClick(null, 1, 1);
        deliver();
        assertPlaying("Tone C sharp");
        // The progress updater moves the time on while playing.
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 5000 ms. Because fromUser is true, the screen seeks the
        // service, and 50 ms later the time reads "0:05".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        idle(50);
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 5000);

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(PlaybackState.Paused, service.getState());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the time view switches visibility on a timer. Two samples taken 500 ms
        // apart must therefore differ.
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());

        // Tone E's tags give the year 2001 and the genre "Genre One".
        AssetFileDescriptor asset = app.getAssets().openFd("Audio" + number + "/playlist_556650_532887_" + number
                + "/" + ((AudioItem) list.getItemAtPosition(2)).getUri());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre One");
        asset.close();
        // The long press shows the context menu as an alert dialog list. Each entry is scanned,
        // and the one titled as track info is clicked.
        list.showContextMenuForChild(list.getChildAt(2));
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < choices.getCount(); i++)
        {
            if (((MenuItem) choices.getItemAtPosition(i)).getTitle().toString()
                    .equals(screen.getString(R.string.audio_context_menu_track_info)))
                choices.performItemClick(null, i, i);
        }
        // Lets the track-info result posted to the main thread run and its dialog appear.
        idle(0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("659 Hz, half a second",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Genre: Genre One", ((TextView) info.findViewById(R.id.year_heading)).getText() + ": "
                + ((TextView) info.findViewById(R.id.year_text)).getText());
        // The positive button dismisses the dialog, and the screen clears detailsDialogShown.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse((Boolean) field("detailsDialogShown"));

        // A stream's result, as the HTML fetch delivers it, is filled in once and shown.
        try
        {
            // Calls the private postTrackInfo with row 0 and an empty result. A reflection failure
            // becomes an AssertionError that carries its cause.
            screen.getClass().getDeclaredMethod("postTrackInfo", AudioItem.class, AudioResult.class)
                    .invoke(screen, list.getItemAtPosition(0), AudioResult.empty());
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        idle(0);
        // The result is empty, so the title shown comes from the row's item.
        assertEquals("Tone A", field("detailTitle"));
        assertTrue((Boolean) field("detailsDialogShown"));
    }

    @Test
    public void reopeningRestartsNothingShowsTheModesAndGoesToTheCurrentTrack()
    {
        // The first controller is kept so that this screen can be destroyed before the second
        // opening.
        ActivityController<? extends SherlockListActivity> first = open();
        deliver();
        assertEquals(Arrays.asList(0), plays);
        // Shuffle is switched on before stopping, so the mode is held by the service when the
        // screen reopens.
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        // Destroying the screen unbinds it; the service instance and its state remain for the next
        // opening.
        first.pause().stop().destroy();

        // The idle service holds this playlist: nothing plays, the kept mode shows.
        plays.clear();
        open();
        deliver();
        assertEquals(Arrays.asList(), plays);
        assertEquals(PlaybackState.Stopped, service.getState());
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        // Go to current track selects the row of the service's track, without the toast.
        screen.getListView().setSelection(2);
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        idle(0);
        assertEquals(0, screen.getListView().getSelectedItemPosition());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Chooses the screen on the Dashboard and opens what it asks for. */
    private ActivityController<? extends SherlockListActivity> open()
    {
        // A new Dashboard each time. If no title matches, next is null and the test fails at the
        // class-name check.
        ListView titles = Robolectric.buildActivity(Dashboard.class).setup().get().getListView();
        for (int i = 0; i < titles.getCount(); i++)
        {
            if (("Playlist " + number).equals(titles.getItemAtPosition(i)))
                titles.performItemClick(null, i, i);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dorvanor.cheb.mami.Audio" + number, next.getComponent().getClassName());
        // The activity is built from the recorded intent, so it receives whatever extras the
        // Dashboard put in it.
        ActivityController<? extends SherlockListActivity> controller = Robolectric.buildActivity(classOf(next), next);
        screen = controller.setup().get();
        // Runs posted work such as the service-connection callbacks.
        idle(0);
        return controller;
    }

    private static Class<? extends SherlockListActivity> classOf(Intent next)
    {
        try
        {
            // The class varies with the parameter and is resolved at run time. asSubclass fails if
            // it is not a SherlockListActivity.
            return Class.forName(next.getComponent().getClassName()).asSubclass(SherlockListActivity.class);
        } catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands what the screen started to AudioService, and lets the player prepare.
     */
    private void deliver()
    {
        // Drains every recorded service start in order. Starts for other services are dropped, and
        // a play command without an index is recorded as -1.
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
        // 200 ms is past the 100 ms preparation delay, so a track that was started reaches
        // Playing.
        idle(200);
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
        assertNotNull(text(R.id.track_title));
    }

    private Object field(String name)
    {
        try
        {
            // Only fields declared on the screen's own class are found, not inherited ones.
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
