/*
 * Opens the dashboard and checks its list of twelve entries. Clicking an entry whose name in
 * dashboard_activities at the same position has a screen in SCREENS must start that class with
 * FLAG_ACTIVITY_CLEAR_TOP set. Clicking any other entry must start nothing, and launching an
 * unknown name directly must start nothing too.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    /**
     * The playlist screens in the build; choosing any other title opens nothing.
     */
    private static final List<String> SCREENS = Arrays.asList("Audio106381", "Audio106382", "Audio106383",
            "Audio106384", "Audio106385", "Audio106386", "Audio106387", "Audio106388", "Audio106394", "Audio106395",
            "Audio106396", "Audio106398");

    @Test
    public void listsTheScreensAndOpensTheChosenOne()
    {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.getListView();
        assertEquals(12, list.getCount());
        assertEquals("Playlist 106381", list.getItemAtPosition(0));
        String[] names = dashboard.getResources().getStringArray(R.array.dashboard_activities);
        for (int i = 0; i < list.getCount(); i++)
        {
            // Each click is followed at once by popping the next started activity, so a click that
            // starts nothing reads null rather than an earlier click's intent.
            list.performItemClick(null, i, i);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (!SCREENS.contains(names[i]))
            {
                assertNull(names[i], next);
                continue;
            }
            assertEquals("com.dorvanor.cheb.mami." + names[i], next.getComponent().getClassName());
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        // A name absent from SCREENS, handed straight to the launcher, must start nothing.
        ActivityLauncher.launchActivityByName(dashboard, "Audio106300", "Playlist 106300");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
