/*
 * Runs the app's start under Robolectric as a manual look at it, not as an assertion test. start
 * resolves the launcher activity through the package manager and opens it. show then lays the
 * window out at 480 by 800, prints its visible texts and saves a PNG. With the choose property
 * set, it clicks the matching list entry, takes the activity that click started, supplies real
 * bound services, and opens that screen. Services the screen starts are only recorded by
 * Robolectric, so a loop runs each IntentService in turn and idles the main looper after each,
 * letting their broadcasts reach the screen before it is drawn.
 */
package com.dorvanor.cheb.mami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start under Robolectric: mvn -q test -Dtest=StartApp [-Dchoose=TITLE].
 * It opens the launcher activity, prints what it shows and writes start.png; with -Dchoose it
 * then picks that title on the list, opens the screen it asks for, and prints and draws that too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Restricting the query to this package keeps it to the app's own launcher entries, and
        // the first match is the one opened.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class), main)
                .setup().get();
        show(activity, "start.png");
        String choose = System.getProperty("choose");
        // Without the property, only the launcher screen is shown.
        if (choose == null || choose.isEmpty())
            return;
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
        {
            // The list item must be a String equal to the title for the click to happen.
            if (choose.equals(list.getItemAtPosition(i)))
                list.performItemClick(list.getChildAt(i), i, i);
        }
        // The click only records the intent. The screen is built from that intent below, so it
        // receives its extras.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null)
        {
            System.out.println("Nothing opened for " + choose);
            return;
        }
        Class<?> screen = Class.forName(next.getComponent().getClassName());
        // Robolectric creates no bound service by itself: the screen gets the real ones.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        Activity opened = Robolectric.buildActivity(screen.asSubclass(Activity.class), next)
                .setup().get();
        // Runs tasks posted during setup before the started services are drained.
        shadowOf(Looper.getMainLooper()).idle();
        // Started services are only recorded: the playlist manager's load, expand and save run
        // here, each followed by its broadcasts.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
        {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            // Only IntentService classes are run; any other started service is taken off the queue
            // and skipped.
            if (IntentService.class.isAssignableFrom(service))
            {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create()
                        .handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(opened, "screen.png");
    }

    private static void show(Activity activity, String png) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        // Exact measure specs force a 480 by 800 layout whatever the test display is, matching the
        // bitmap size used below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compression throws.
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * Walks the tree depth first. A view that isn't VISIBLE is skipped together with all its
     * children, and only non-empty texts are printed, indented by two spaces.
     */
    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
