/*
 * Tests ChooserHistory, which ranks share targets by past choices, and the ShareActionProvider
 * built on it. Before each test, two fake senders are registered for a text/plain ACTION_SEND
 * intent. The static registry of histories is also cleared by reflection, so getInstance gives a
 * history with nothing carried over. Choices are saved as XML on ChooserHistory's own thread, so
 * the helpers poll the file and the main looper instead of checking at once. The menu test goes
 * through the provider, which lists the senders as a submenu and starts the one picked.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    private Application app;

    @Before
    public void addSenders() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        addSender("com.example.mail", "Mail");
        addSender("com.example.chat", "Chat");
        // Each test starts as a new process would: no ChooserHistory in memory yet.
        forgetHistories();
    }

    @Test
    public void choosingRecordsTheChoiceAndAFreshHistoryReadsItBackFirst() throws Exception
    {
        // With no recorded choices, the two senders keep the package manager's order: mail, then
        // chat.
        ChooserHistory history = ChooserHistory.getInstance(app, "history_job");
        history.setIntent(share("hello"));
        assertEquals(2, history.getActivityCount());
        assertEquals("com.example.mail", first(history));

        // chooseActivity returns an intent with the chosen component set and the shared extras
        // kept, and it moves that sender to the top.
        Intent chosen = history.chooseActivity(1);
        assertEquals("com.example.chat", chosen.getComponent().getPackageName());
        assertEquals("hello", chosen.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.chat", first(history));

        // The history file is the history name plus .xml in the app's files directory.
        File file = app.getFileStreamPath("history_job.xml");
        String xml = waitForFile(file, "com.example.chat/com.example.chat.Send");
        assertTrue(xml, xml.contains("<historical-records>"));
        // A single choice is stored with weight 1.0.
        assertTrue(xml, xml.contains("weight=\"1.0\""));

        // Emptying the registry makes getInstance build a new history that has to read the file
        // back, as after a restart.
        forgetHistories();
        ChooserHistory fresh = ChooserHistory.getInstance(app, "history_job");
        fresh.setIntent(share("again"));
        waitForFirst(fresh, "com.example.chat");
    }

    @Test
    public void newerChoicesWeighMoreAndAListenerCanTakeTheChoice()
    {
        ChooserHistory history = ChooserHistory.getInstance(app, "");
        history.setIntent(share("x"));
        // A sender's score sums its choices, each older choice weighing 0.95 times the one after
        // it.
        choose(history, "com.example.mail");
        choose(history, "com.example.chat");
        // One choice each: the newer counts 1, the older 0.95.
        assertEquals("com.example.chat", first(history));
        choose(history, "com.example.mail");
        // Mail 1 + 0.9025 against Chat 0.95.
        assertEquals("com.example.mail", first(history));

        // A listener returning true takes over the choice: chooseActivity returns null and the
        // ranking is left as it was.
        history.setOnChooseListener(new OnChooseListener()
        {
            @Override
            public boolean onChoose()
            {
                return true;
            }
        });
        assertNull(history.chooseActivity(1));
        assertEquals("com.example.mail", first(history));
    }

    @Test
    public void providerFromTheMenuListsTheSendersAndStartsTheChosenOne() throws Exception
    {
        Dashboard activity = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Wraps a platform MenuBuilder in the library's MenuWrapper, so the inflated items expose
        // their action provider through the library's MenuItem.
        Menu menu = new MenuWrapper(new com.android.internal.view.menu.MenuBuilder(activity));
        activity.getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item = menu.findItem(R.id.share);
        ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
        // A separate file name keeps this test's records apart from history_job.xml.
        provider.setShareHistoryFileName("provider_job.xml");
        provider.setShareIntent(share("Listening to Track 1"));

        // Performing the share item makes the provider fill its submenu in ranking order, one
        // entry per sender, titled by nonLocalizedLabel.
        menu.performIdentifierAction(R.id.share, 0);
        SubMenu senders = item.getSubMenu();
        assertEquals(2, senders.size());
        assertEquals("Mail", senders.getItem(0).getTitle().toString());
        assertEquals("Chat", senders.getItem(1).getTitle().toString());

        // Picking the second entry must start Chat's Send activity with the shared text and record
        // the choice in provider_job.xml.
        senders.performIdentifierAction(senders.getItem(1).getItemId(), 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.chat.Send", started.getComponent().getClassName());
        assertEquals("Listening to Track 1", started.getStringExtra(Intent.EXTRA_TEXT));
        waitForFile(app.getFileStreamPath("provider_job.xml"), "com.example.chat/");
    }

    /**
     * Chooses the first position whose package matches, and does nothing when no sender has that
     * package.
     */
    private static void choose(ChooserHistory history, String packageName)
    {
        for (int i = 0; i < history.getActivityCount(); i++)
        {
            if (packageName.equals(history.getActivity(i).activityInfo.packageName))
            {
                history.chooseActivity(i);
                return;
            }
        }
    }

    private static String first(ChooserHistory history)
    {
        return history.getActivity(0).activityInfo.packageName;
    }

    private static Intent share(String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Registers a sender whose activity name is the package plus ".Send", the name the assertions
     * expect back from the chosen intent.
     */
    private void addSender(String packageName, String label)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(share(""), info);
    }

    private static void forgetHistories() throws Exception
    {
        // sRegistries is the static map getInstance keeps histories in, so clearing it drops every
        // history held in memory.
        Field registries = ChooserHistory.class.getDeclaredField("sRegistries");
        registries.setAccessible(true);
        ((Map<?, ?>) registries.get(null)).clear();
    }

    /** The history file is written on ChooserHistory's own thread. */
    private static String waitForFile(File file, String expected) throws Exception
    {
        // Polls up to 200 times at 10 ms, about two seconds, and returns the text once it contains
        // the expected string. A file that exists but doesn't yet hold the string is simply read
        // again.
        for (int i = 0; i < 200; i++)
        {
            if (file.exists())
            {
                String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (xml.contains(expected))
                {
                    return xml;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(file + " never held " + expected);
    }

    /** The file is read on ChooserHistory's thread, then the list is sorted on the main one. */
    private static void waitForFirst(ChooserHistory history, String packageName) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            // Each round runs pending main-looper tasks, so a sort posted after the background
            // read can happen before the top package is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (packageName.equals(first(history)))
            {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(packageName + " never came first");
    }
}
