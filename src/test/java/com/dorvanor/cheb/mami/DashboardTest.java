package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    private ListView open()
    {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        return dashboard.getListView();
    }

    @Test
    public void listsTheTwelvePlaylistScreens()
    {
        ListView list = open();
        assertEquals(12, list.getCount());
        assertEquals("Playlist 106381", list.getItemAtPosition(0));
        assertEquals("Playlist 106398", list.getItemAtPosition(11));
    }

    @Test
    public void aScreenNotInTheBuildOpensNothing()
    {
        ListView list = open();
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
