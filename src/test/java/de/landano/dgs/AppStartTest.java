/*
 * Robolectric test of the app's start with no CMS reachable. The launcher hands over to
 * MainActivity and finishes, the home screen shows a connection alert, and each of the seven
 * drawer entries opens its own fragment. The base URL is stored before the launcher is built, so
 * every request the app makes goes to a port with nothing listening.
 */
package de.landano.dgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;


import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.fragments.FaqFragment;
import de.landano.dgs.fragments.ImpressumFragment;
import de.landano.dgs.fragments.InfoFragment;
import de.landano.dgs.fragments.LearningListFragment;
import de.landano.dgs.fragments.ListFragment_New;
import de.landano.dgs.fragments.PackageFragment;
import de.landano.dgs.fragments.SettingFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensHomeAndEveryDrawerEntry() throws Exception {
        // no CMS: the stored base URL points at a port of this machine where nothing listens
        RuntimeEnvironment.getApplication().getSharedPreferences(LocalPreferences.PREFS_NAME, 0).edit()
                .putString(LocalPreferences.KEY_BASE_URL, "http://127.0.0.1:1").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The intent the launcher started is caught here and reused below to start MainActivity
        // the same way the launcher would.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // setup() takes the activity through create, start and resume, so its views and drawer
        // adapter exist.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)));
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // The titles are checked by position, so this list and the screens array below must keep
        // the drawer's order.
        assertEquals(7, drawer.getAdapter().getCount());
        String[] titles = {"Gebärden", "Lernlisten", "Pakete", "FAQ", "Einstellungen", "Info", "Impressum"};
        for (int i = 0; i < 7; i++) {
            assertEquals(titles[i], ((de.landano.dgs.views.NavDrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        // Lets background tasks finish and post back to the main thread before the home fragment
        // is checked.
        TestSupport.idle();
        assertTrue(current(main) instanceof ListFragment_New);

        // home shows its connection alert
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        // The failed request to the unreachable server shows the connection_time_out message.
        assertEquals(main.getString(R.string.connection_time_out), shadowOf(alert).getMessage().toString());

        // Same order as the titles: each index opens the fragment class at that position.
        Class<?>[] screens = {ListFragment_New.class, LearningListFragment.class, PackageFragment.class,
                FaqFragment.class, SettingFragment.class, InfoFragment.class, ImpressumFragment.class};
        for (int i = 0; i < 7; i++) {
            TestSupport.openDrawerItem(main, i);
            // On failure the message gives the index and the fragment actually shown.
            assertTrue(i + " " + current(main), screens[i].isInstance(current(main)));
        }
    }

    /**
     * Whatever fragment currently fills frame_container, the main content area.
     */
    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }
}
