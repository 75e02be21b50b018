/*
 * Checks FallbackManager through its private statics, read and written by reflection. The first
 * test follows the fallback index: onFallback moves it and resetFallback zeroes it. The second
 * fills the firstNetwork slot with a recording subclass, then records which lifecycle calls reach
 * it while a real screen is created, paused, stopped and destroyed. The slot is emptied after each
 * test.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FallbackTest
{
    @After
    public void clearSlot() throws Exception
    {
        // The field is static, so a recording network left in it would still be there for later
        // tests.
        slot("firstNetwork").set(null, null);
    }

    @Test
    public void onFallbackAdvancesTheIndexAndResetFallbackSetsItBack() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Dashboard.class).setup().get();
        FallbackManager manager = new FallbackManager();
        manager.resetFallback();
        // Without a view the call leaves the index at 0; each call with the window's decor view
        // moves it on by one, so two calls give 2.
        manager.onFallback(activity, null);
        assertEquals(0, index());
        View view = activity.getWindow().getDecorView();
        manager.onFallback(activity, view);
        manager.onFallback(activity, view);
        assertEquals(2, index());
        manager.resetFallback();
        assertEquals(0, index());
    }

    @Test
    public void createPauseAndDestroyReachTheNetworksThroughTheLifecycleHelper() throws Exception
    {
        final List<String> calls = new ArrayList<String>();
        // Only create, pause and destroy are overridden, which is why stopping the screen adds no
        // entry to the list.
        slot("firstNetwork").set(null, new FirstFallbackNetwork()
        {
            @Override
            void onCreate(Activity activity)
            {
                calls.add("create");
            }

            @Override
            void onPause(Activity activity)
            {
                calls.add("pause");
            }

            @Override
            void onDestroy(Activity activity)
            {
                calls.add("destroy");
            }
        });
        // A screen binds AudioService and AudioCacheService as it opens.
        Application app = RuntimeEnvironment.getApplication();
        // The screen binds both services while it is set up; these entries make those binds
        // resolve to freshly created instances.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ActivityController<Audio106395> screen = Robolectric.buildActivity(Audio106395.class).setup();
        assertEquals("[create]", calls.toString());
        screen.pause().stop().destroy();
        assertEquals("[create, pause, destroy]", calls.toString());
    }

    private static int index() throws Exception
    {
        return slot("currentFallbackIndex").getInt(null);
    }

    private static Field slot(String name) throws Exception
    {
        // getDeclaredField reaches private fields, and setAccessible lets get and set go past
        // their access modifiers.
        Field field = FallbackManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
