/*
 * Checks the audio screens' shared options-menu handling and how they release their service binds.
 * Before each test, real AudioService and AudioCacheService instances are created and their
 * binders registered with the shadow application. This is needed because Robolectric creates no
 * bound service itself, and the screens bind both as they open. The first test drives the menu of
 * one screen. The second opens and leaves every screen while the player's start action can't be
 * bound, and expects no connection to remain.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screens bind AudioService and AudioCacheService as they open. */
    @Before
    public void bindRealServices()
    {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // AudioService is matched by component name alone, and AudioCacheService by its exact
        // intent as well. A bind only receives these binders if it is made in that form.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @Test
    public void homeGoesUpToTheDashboardAboutShowsTheAboutDialogOthersAreLeft()
    {
        Audio106395 screen = Robolectric.buildActivity(Audio106395.class).setup().get();
        // Clears the activities started during setup, so the next started activity is the one
        // caused by the home click.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing dashboard instead of stacking a new one
        // above this screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        shadowOf(screen).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_title), shadowOf(about).getTitle().toString());

        // An item the helper doesn't handle returns false, starts nothing and opens no new dialog,
        // so the latest dialog is still the about dialog.
        assertFalse(ActivityUtils.handleOptionsItem(screen,
                new MenuBuilder(screen).add(0, R.id.shuffle_mode_on, 0, "On")));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(about, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void everyScreenLeftBeforeThePlayerConnectsLetsItsBindGo() throws Exception
    {
        // The player never answers, as when the screen is left before its connection arrives.
        shadowOf(app).declareActionUnbindable("com.dorvanor.cheb.mami.audio.action.START");
        for (String number : new String[] {"106381", "106382", "106383", "106384", "106385", "106386",
                "106387", "106388", "106394", "106395", "106396", "106398"})
        {
            Robolectric.buildActivity(Class.forName("com.dorvanor.cheb.mami.Audio" + number)
                    .asSubclass(Activity.class)).setup().pause().stop();
            // Each screen is paused and stopped without ever connecting, and must still have
            // dropped its bind. The screen number is the assertion message, so a failure names the
            // screen.
            assertEquals(number, List.of(), shadowOf(app).getBoundServiceConnections());
        }
    }
}
