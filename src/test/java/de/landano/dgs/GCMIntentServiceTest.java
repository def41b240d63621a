/*
 * End-to-end test of GCM push handling against the local CMS server that the rule starts. A
 * REGISTRATION intent stores the token and sends it to the server. A RECEIVE intent posts a
 * notification, and tapping it opens MainActivity on the settings screen, which then syncs from
 * the server. Both steps run through push(), which passes the intent to the receiver and then runs
 * the service that the receiver starts.
 */
package de.landano.dgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.fragments.SettingFragment;
import de.landano.dgs.receivers.DgsGCMBroadcastReciever;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /**
     * Starts the server before each test, stores its address as the app's base URL, and stops the
     * server afterwards.
     */
    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    /** Hands the intent to the receiver as GCM does and runs the service it starts with it. */
    private static void push(Intent gcm) {
        Application app = RuntimeEnvironment.getApplication();
        new DgsGCMBroadcastReciever().onReceive(app, gcm);
        // The receiver only starts the service; the test takes that start intent to run the
        // service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // what IntentService runs on its worker thread
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void registrationIsStoredAndSentAndAMessageOpensSettingsToSync() {
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-4711"));
        assertEquals("gcm-4711", LocalPreferences.getDeviceTokenValue());
        // The one registration id is stored both as the device token and as the device id.
        assertEquals("gcm-4711", LocalPreferences.getDeviceIdValue());
        // The server got exactly one registration, with this token.
        assertEquals(List.of("gcm-4711"), cms.server.getRegisteredTokens());

        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Neue Gebärden"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted; its text must be the message extra.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Neue Gebärden", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The "Action" extra "GCM" is what makes MainActivity open the settings screen below.
        assertEquals("GCM", open.getStringExtra("Action"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        TestSupport.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingFragment);
        // A sync toast, the server's last-update value and package 3's title all show that the
        // sync ran against the server's data.
        assertEquals(main.getString(R.string.sync_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("1430000000", LocalPreferences.getLastUpdateDate());
        assertEquals("Reisen", new DAO_Factory(main).getPackageById("3").title);
    }
}
