package de.landano.dgs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import de.landano.dgs.cms.CmsServer;
import de.landano.dgs.configuration.LocalPreferences;

/** Shared steps of the tests: the CMS stand-in on 127.0.0.1, the app's start, and waiting for its work. */
public final class TestSupport {

    public static final String KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";

    /** Starts the stand-in on a free port and points the app's stored base URL at it. */
    public static CmsServer startCms() throws java.io.IOException {
        CmsServer cms = CmsServer.start(0, new File("stubs/cms/data"), KEY);
        RuntimeEnvironment.getApplication().getSharedPreferences(LocalPreferences.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(LocalPreferences.KEY_BASE_URL, "http://127.0.0.1:" + cms.getPort()).commit();
        return cms;
    }

    /** The stand-in around each test of a class: {@code @Rule public final TestSupport.CmsRule cms = ...}. */
    public static class CmsRule extends ExternalResource {
        public CmsServer server;

        @Override
        protected void before() throws java.io.IOException {
            server = startCms();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Starts the app as its launcher does and waits until its start-up work is done. */
    public static MainActivity startApp() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Chooses the drawer entry and returns the screen shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T openDrawerItem(MainActivity main, int position) {
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        layout.openDrawer(GravityCompat.START, false);
        idle();
        shadowOf((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(position);
        layout.closeDrawer(GravityCompat.START, false); // no drawing here to run the slide
        idle();
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Runs the main looper while background tasks finish and post back. */
    public static void idle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The network is validated, as a device reports it. Until then WorkManager holds work that needs a
     * connected network (the host's network is not validated), so a download stays pending.
     */
    public static void validatedNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }
}
