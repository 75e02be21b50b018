/*
 * Inflates the shared layouts the audio screens use and checks that every id they look up is
 * present, with the view type they cast it to. A layout edit that drops or changes such a view
 * fails here instead of at a cast in a screen. audio_list is inflated with a Dashboard's inflater,
 * and its music_controls stub is then filled with the music_controls layout. audio_track_info is
 * checked on its own.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedLayoutsTest
{
    @Test
    public void audioListAndMusicControlsHoldEveryIdTheScreensCast()
    {
        // A running activity supplies an inflater bound to its theme, which the app's layouts are
        // inflated with.
        Activity activity = Robolectric.buildActivity(Dashboard.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        View list = inflater.inflate(R.layout.audio_list, null);
        assertTrue(list.findViewById(android.R.id.list) instanceof ListView);
        assertTrue(list.findViewById(R.id.background_image) instanceof ImageView);
        assertTrue(list.findViewById(R.id.background_frosting) != null);
        assertTrue(list.findViewById(R.id.contentLayout) instanceof LinearLayout);
        // The stub is given its layout here, and NO_ID keeps the inflated root's own id instead of
        // replacing it with the stub's.
        ViewStub stub = (ViewStub) list.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        View controls = stub.inflate();
        // An inflated stub replaces itself in the hierarchy, so the music_controls id no longer
        // resolves inside the list.
        assertNull(list.findViewById(R.id.music_controls));

        assertTrue(controls.findViewById(R.id.track_title) instanceof TextView);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next})
        {
            assertTrue(controls.findViewById(id) instanceof ImageButton);
        }
        assertTrue(controls.findViewById(R.id.indicator_shuffle) instanceof ImageView);
        assertTrue(controls.findViewById(R.id.indicator_repeat) instanceof ImageView);
        // The boxes around the indicators are what must accept taps, not the icons inside them.
        assertTrue(controls.findViewById(R.id.indicator_shuffle_box).isClickable());
        assertTrue(controls.findViewById(R.id.indicator_repeat_box).isClickable());
        assertTrue(controls.findViewById(R.id.seekbar) instanceof SeekBar);
        assertTrue(controls.findViewById(R.id.time_current) instanceof TextView);
        assertTrue(controls.findViewById(R.id.time_total) instanceof TextView);
        // Pause starts hidden, so only play shows in the controls' initial state.
        assertTrue(controls.findViewById(R.id.pause).getVisibility() == View.GONE);

        View info = inflater.inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text})
        {
            assertTrue(info.findViewById(id) instanceof TextView);
        }
        // Headings and divider lines are only required to exist, because no cast is made on them.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.album_heading,
                R.id.album_line, R.id.year_heading, R.id.year_line, R.id.shoutcast_heading,
                R.id.shoutcast_line, R.id.description_heading, R.id.description_line})
        {
            assertTrue(info.findViewById(id) != null);
        }
    }
}
